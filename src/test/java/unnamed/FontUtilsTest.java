/*
 * Covers FontUtils: TrueType header checks, font import with its size limits and link refusals, a
 * copy that keeps free space, and CBZ entry listing. The LinkAwareOs shadow, which other test
 * classes reuse, makes lstat report links as Android does, and the link refusals here depend on
 * that. The 20 MB font limit is met two ways: from the declared size before copying, and from the
 * running count when the size is unknown (-1).
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FontUtilsTest.LinkAwareOs.class)
public class FontUtilsTest {
    /** Robolectric's lstat follows links; Android's reports the link itself, as isSymlink needs. */
    @Implements(Os.class)
    public static class LinkAwareOs {
        @Implementation
        protected static StructStat lstat(String path) throws ErrnoException {
            // A link gets a stat whose only nonzero field is the mode, the link type with all
            // permission bits; any other path is stat'ed normally, following links.
            return Files.isSymbolicLink(Paths.get(path))
                    ? new StructStat(0, 0, OsConstants.S_IFLNK | 0777, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
                    : Os.stat(path);
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A shared no-op callback passed to importFont and copyLimitedStream.
     */
    private static final Function0 NONE = () -> Unit.INSTANCE;

    private static void assertRejected(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action).getMessage());
    }

    /**
     * Writes tag big-endian into the first four bytes of a zeroed buffer of the given size; for
     * example, font(0x00010000, 4) gives 00 01 00 00.
     */
    private static byte[] font(int tag, int size) {
        byte[] bytes = new byte[size];
        bytes[0] = (byte) (tag >>> 24);
        bytes[1] = (byte) (tag >>> 16);
        bytes[2] = (byte) (tag >>> 8);
        bytes[3] = (byte) tag;
        return bytes;
    }

    @Test
    public void onlyTrueTypeHeadersPass() throws Exception {
        // Only this tag passes; each rejected tag gets its own format's message, two tags share
        // the WOFF one, and a ZIP header gets the generic invalid-font message.
        FontUtils.validateTtfHeader(font(0x00010000, 4));
        assertRejected("不支持 OTF（CFF）字体，请先转换为 TTF", () -> FontUtils.validateTtfHeader(font(0x4F54544F, 4)));
        assertRejected("不支持 TTC 字体集合，请导入单个 TTF", () -> FontUtils.validateTtfHeader(font(0x74746366, 4)));
        assertRejected("不支持 WOFF 字体，请先转换为 TTF", () -> FontUtils.validateTtfHeader(font(0x774F4646, 4)));
        assertRejected("不支持 WOFF 字体，请先转换为 TTF", () -> FontUtils.validateTtfHeader(font(0x774F4632, 4)));
        assertRejected("不是有效的 TTF 字体，请重新选择", () -> FontUtils.validateTtfHeader("PK\3\4".getBytes("ISO-8859-1")));
        // Three bytes are shorter than a tag, so they are reported as incomplete rather than
        // invalid.
        assertRejected("字体文件不完整，请重新选择；原文件保留", () -> FontUtils.validateTtfHeader(new byte[3]));
    }

    @Test
    public void fontImportKeepsItsLimits() throws Exception {
        File dir = tmp.newFolder("incoming").getCanonicalFile();
        byte[] ttf = font(0x00010000, 1000);
        // The colon in the display name becomes an underscore, and the font lands directly in dir
        // with the declared 1000 bytes.
        Map imported = FontUtils.importFont(dir, "My:Font.ttf", 1000L, () -> new ByteArrayInputStream(ttf), NONE, NONE);
        assertEquals("My_Font.ttf", imported.get("name"));
        assertEquals(1000L, imported.get("bytes"));
        assertTrue(new File((String) imported.get("path")).getParentFile().equals(dir));

        // A .otf name is refused by name alone, even though the bytes carry a valid TrueType
        // header.
        assertRejected("仅支持 TTF 字体文件", () -> FontUtils.importFont(dir, "a.otf", 1000L, () -> new ByteArrayInputStream(ttf), NONE, NONE));
        // A declared size of 20971521, one byte over 20 MiB, is refused with the limit message.
        assertRejected("字体超过20MB上限", () -> FontUtils.importFont(dir, "a.ttf", 20971521L, () -> new ByteArrayInputStream(ttf), NONE, NONE));
        // An unknown size (-1) is caught by the running count once the copy passes 20 MB.
        byte[] big = font(0x00010000, 20971521);
        assertRejected("字体超过20MB上限", () -> FontUtils.importFont(dir, "a.ttf", -1L, () -> new ByteArrayInputStream(big), NONE, NONE));
        // A declared size of 999 against a 1000-byte stream gives the incomplete-copy message.
        assertRejected("字体复制不完整，请重新选择；原文件保留", () -> FontUtils.importFont(dir, "a.ttf", 999L, () -> new ByteArrayInputStream(ttf), NONE, NONE));
        // After all the refusals only the first imported font remains in dir, so failed imports
        // leave no file behind.
        assertEquals(1, dir.list().length);

        // The target directory may not be a link, nor may any segment of the import path.
        File link = new File(tmp.getRoot(), "link");
        Files.createSymbolicLink(link.toPath(), dir.toPath());
        // link points at dir, yet passing it as the target directory is refused.
        assertRejected("字体导入目录已失效，请重试", () -> FontUtils.importFont(link, "a.ttf", 1000L, () -> new ByteArrayInputStream(ttf), NONE, NONE));
        File base = tmp.newFolder("files").getCanonicalFile();
        assertTrue(new File(base, "h2read").mkdir());
        Files.createSymbolicLink(new File(base, "h2read/reader_fonts").toPath(), dir.toPath());
        // resolveFontImportDir refuses when h2read/reader_fonts under the base is a symbolic link.
        assertRejected("字体导入目录不允许链接", () -> FontUtils.resolveFontImportDir(base, null));

        // The limited copy keeps 64 MB free beyond the file and stops at its size limit.
        File out = new File(tmp.getRoot(), "copy");
        // Free space of 64 MiB plus 999 bytes is one byte short of keeping 64 MiB beyond a
        // 1000-byte file, so the copy is refused.
        assertRejected("存储空间不足，需保留至少64MB可用空间", () -> FontUtils.copyLimitedStream(out, 1000L, 2000L,
                () -> new ByteArrayInputStream(ttf), () -> 67108864L + 999L, NONE));
        // With an unknown size, a 999-byte limit and unlimited space, the 1000-byte stream passes
        // the limit during the copy.
        assertRejected("文件超过导入大小上限", () -> FontUtils.copyLimitedStream(out, -1L, 999L,
                () -> new ByteArrayInputStream(ttf), () -> Long.MAX_VALUE, NONE));
    }

    @Test
    public void cbzIndexIsSortedAndBounded() throws Exception {
        File cbz = tmp.newFile("a.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(cbz))) {
            // Five entries: a nested image, a directory, a top-level image, a text file and a
            // macOS resource copy; only the two images are listed.
            for (String name : new String[]{"b/2.jpg", "b/", "1.png", "notes.txt", "__MACOSX/1.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                if (!name.endsWith("/")) {
                    zip.write(name.getBytes("UTF-8"));
                }
                zip.closeEntry();
            }
        }
        // Entries come back sorted by origin, so 1.png comes before b/2.jpg, and size is the byte
        // count, 5 here because each entry holds its own name.
        List<Map<String, Object>> entries = FontUtils.readCbzEntries(cbz);
        assertEquals(2, entries.size());
        assertEquals("1.png", entries.get(0).get("origin"));
        assertEquals(5L, entries.get(0).get("size"));
        assertEquals("b/2.jpg", entries.get(1).get("origin"));

        File many = tmp.newFile("many.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(many))) {
            // The loop writes 10001 empty entries, and the listing is refused even though none of
            // them is an image.
            for (int i = 0; i <= 10000; i++) {
                zip.putNextEntry(new ZipEntry(i + ".txt"));
                zip.closeEntry();
            }
        }
        assertRejected("归档项过多", () -> FontUtils.readCbzEntries(many));

        File large = tmp.newFile("large.cbz");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(large))) {
            zip.putNextEntry(new ZipEntry("1.jpg"));
            // A single entry of 33554433 bytes, one over 32 MiB, makes the listing fail with the
            // directory-info message.
            zip.write(new byte[33554433]);
            zip.closeEntry();
        }
        assertRejected("原CBZ目录信息异常", () -> FontUtils.readCbzEntries(large));
    }
}
