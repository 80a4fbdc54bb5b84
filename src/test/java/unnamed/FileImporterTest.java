/*
 * Checks that FileImporter.resolveSafe returns a path only when it stays inside a canonical shared
 * root. Paths outside the root, escapes through parent steps, protected Android directories and
 * escapes through symbolic links each raise IllegalArgumentException.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.file.Files;

import kotlin.Unit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

public class FileImporterTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static void assertRejected(String message, ThrowingRunnable action) {
        assertEquals(message, assertThrows(IllegalArgumentException.class, action).getMessage());
    }

    @Test
    public void pathsStayInsideSharedStorage() throws Exception {
        // Canonical folders let the accepted case compare equal to a path built directly from
        // root.
        File root = tmp.newFolder("shared").getCanonicalFile();
        File outside = tmp.newFolder("outside").getCanonicalFile();
        File book = new File(root, "Books/a.txt");
        book.getParentFile().mkdirs();
        book.createNewFile();
        Files.createSymbolicLink(new File(root, "link").toPath(), outside.toPath());
        // The first function reports whether a File is a symbolic link; the other three do nothing
        // or return null.
        FileImporter importer = new FileImporter(f -> Files.isSymbolicLink(((File) f).toPath()),
                (dir, visitor) -> Unit.INSTANCE, f -> null, () -> Unit.INSTANCE);

        assertEquals(book, importer.resolveSafe(root, book));
        assertRejected("不能访问共享存储以外的路径", () -> importer.resolveSafe(root, new File(outside, "a.txt")));
        assertRejected("", () -> importer.resolveSafe(root, new File(root, "Books/../../outside/a.txt")));
        assertRejected("不能访问系统保护目录", () -> importer.resolveSafe(root, new File(root, "Android/data/app/a.txt")));
        // The upper-case OBB segment is refused too, so matching of that protected directory
        // ignores case.
        assertRejected("不能访问系统保护目录", () -> importer.resolveSafe(root, new File(root, "Android/OBB/app/a.txt")));
        // link points at the outside folder, so link/a.txt escapes through a symbolic link rather
        // than through its name.
        assertRejected("", () -> importer.resolveSafe(root, new File(root, "link/a.txt")));
    }
}
