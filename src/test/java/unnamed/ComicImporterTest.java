/*
 * Checks how comic archive import cleans entry paths and which archives it refuses early.
 * sanitizePath returns a cleaned path, returns null for an entry to skip, or throws DataException
 * for an unsafe name. importArchive is driven through assertImportFails, which expects a
 * DataException with an exact message.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import kotlin.Unit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ComicImporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void entryPathsAreSanitized() throws Exception {
        // Each sample is unsafe in a different way: an absolute path, parent-directory steps, a
        // drive prefix, backslash-separated parent steps and an embedded NUL; all of them get the
        // same message.
        for (String unsafe : new String[]{"/etc/a.jpg", "a/../../b.jpg", "C:x.jpg", "a\\..\\b.png", "a\0.png"}) {
            try {
                ComicImporter.sanitizePath(unsafe);
                fail(unsafe);
            } catch (DataException expected) {
                assertEquals("压缩包含有不安全的文件路径，请重新打包后导入", expected.getMessage());
            }
        }
        // Null means skip rather than reject: a hidden directory, a macOS resource folder, a
        // non-image file and a directory entry are dropped without an exception.
        assertNull(ComicImporter.sanitizePath(".hidden/1.jpg"));
        assertNull(ComicImporter.sanitizePath("__MACOSX/1.jpg"));
        assertNull(ComicImporter.sanitizePath("ch1/readme.txt"));
        assertNull(ComicImporter.sanitizePath("ch1/"));
        // Backslashes become forward slashes while the upper-case extension is kept, and the entry
        // is not skipped, so the image check accepts upper-case extensions.
        assertEquals("ch1/01.PNG", ComicImporter.sanitizePath("ch1\\01.PNG"));
    }

    @Test
    public void archivesThatAreNotRarAreRefusedBeforeAnythingIsWritten() throws Exception {
        // The seven-byte signature ending 0x00 and the eight-byte one ending 0x01 0x00 both pass,
        // while a ZIP header and the six-byte shared prefix on its own do not.
        assertTrue(ComicImporter.isRarSignature(new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07, 0x00}));
        assertTrue(ComicImporter.isRarSignature(new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07, 0x01, 0x00}));
        assertFalse(ComicImporter.isRarSignature(new byte[]{'P', 'K', 3, 4, 0, 0, 0, 0}));
        assertFalse(ComicImporter.isRarSignature(new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07}));

        // The .cbr file holds ZIP header bytes and the .txt file holds RAR signature bytes, so
        // each file is wrong in exactly one way.
        File zip = tmp.newFile("comic.cbr");
        Files.write(zip.toPath(), new byte[]{'P', 'K', 3, 4, 0, 0, 0, 0, 0, 0});
        File txt = tmp.newFile("comic.txt");
        Files.write(txt.toPath(), new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07, 0x00, 0x00});
        File output = new File(tmp.getRoot(), "out");
        ArchiveContext limits = new ArchiveContext(tmp.getRoot(), 33554432L, 2147483648L, 0, () -> Unit.INSTANCE);

        assertImportFails("漫画压缩包格式与扩展名不符，CBR/RAR必须为RAR", zip, output, limits);
        assertImportFails("请选择CBR或RAR漫画压缩包", txt, output, limits);
        // Neither failed import created the output directory.
        assertFalse(output.exists());
        assertTrue(output.mkdir());
        // The same ZIP-content .cbr now gets the new-directory message instead of the signature
        // one, so the output check runs before the signature check.
        assertImportFails("解压目录必须是新目录", zip, output, limits);
    }

    private void assertImportFails(String message, File archive, File output, ArchiveContext limits) {
        try {
            ComicImporter.importArchive(archive, output, new File(tmp.getRoot(), "trash"),
                    () -> Unit.INSTANCE, (done, total) -> Unit.INSTANCE, limits, page -> true);
            fail(message);
        } catch (Throwable expected) {
            // Catching Throwable also catches the AssertionError thrown by fail, and this
            // instanceof check then reports it, so a missing exception still fails the test.
            assertTrue(expected instanceof DataException);
            assertEquals(message, expected.getMessage());
        }
    }
}
