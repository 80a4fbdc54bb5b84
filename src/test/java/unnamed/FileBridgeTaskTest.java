/*
 * Tests browsing shared storage and import sessions over h2read/local_import, with an Os shadow
 * that makes fstat describe the real opened file. The flow is: roots (only after the read
 * permission is granted), page to list a folder, copy for one file, and copyBatch for a session
 * directory. The session then goes through sessions, sweep, release and discard.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.system.Os;
import android.system.StructStat;
import com.welrarex.h2read_flutter.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.FileDescriptor;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The shared-storage browser and import sessions over h2read/local_import. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileBridgeTaskTest.OpenFileAwareOs.class)
public class FileBridgeTaskTest {
    /** Robolectric's fstat gives zeros; Android's describes the opened file, which is read here from /proc. */
    @Implements(Os.class)
    public static class OpenFileAwareOs extends FontUtilsTest.LinkAwareOs {
        /**
         * Extending LinkAwareOs keeps its lstat shadow active as well, since the Config names only
         * this class.
         */
        @Implementation
        protected static StructStat fstat(FileDescriptor fd) throws Exception {
            // The descriptor number is a private int field, read by reflection; the host's
            // /proc/self/fd link for that number names the open file, which is then stat'ed by
            // path, so this needs a host with /proc.
            Field descriptor = FileDescriptor.class.getDeclaredField("fd");
            descriptor.setAccessible(true);
            return Os.stat(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + descriptor.getInt(fd))).toString());
        }
    }

    @Test
    public void theBrowserListsAndCopiesSharedFilesIntoImportSessions() throws Exception {
        DartSide dart = DartSide.start();
        // Before the read permission is granted, roots answers with an error instead of a list.
        assertEquals("存储权限未授予", dart.call("h2read/local_import", "roots", null).errorMessage);
        shadowOf(dart.activity.getApplication()).grantPermissions("android.permission.READ_EXTERNAL_STORAGE");
        String root = (String) ((List) dart.call("h2read/local_import", "roots", null).value).get(0);
        File books = new File(root, "Books");
        books.mkdirs();
        Files.write(new File(books, "a.txt").toPath(), "first".getBytes());
        Files.write(new File(books, "b.epub").toPath(), "second".getBytes());

        Map<String, Object> page = new HashMap<>();
        page.put("root", root);
        page.put("path", books.getPath());
        // The page reply is a map whose entries list holds the two files written above.
        assertEquals(2, ((List) ((Map) dart.call("h2read/local_import", "page", page).value).get("entries")).size());

        Map<String, Object> one = new HashMap<>();
        one.put("root", root);
        one.put("path", new File(books, "a.txt").getPath());
        // copy answers with a map whose path names a new copy holding the same bytes.
        Map copied = (Map) dart.call("h2read/local_import", "copy", one).value;
        assertArrayEquals("first".getBytes(), Files.readAllBytes(new File((String) copied.get("path")).toPath()));

        Map<String, Object> batch = new HashMap<>();
        batch.put("sources", List.of(Map.of("root", root, "path", new File(books, "a.txt").getPath()),
                Map.of("root", root, "path", new File(books, "b.epub").getPath())));
        // copyBatch takes a list of root and path pairs and answers with the session directory and
        // one files entry per source.
        Map session = (Map) dart.call("h2read/local_import", "copyBatch", batch).value;
        String directory = (String) session.get("directory");
        assertEquals(2, ((List) session.get("files")).size());

        // A session is listed once Dart has written its batch.json; released and no longer in use,
        // it can be discarded, and the sweep leaves recent sessions alone.
        Files.write(new File(directory, "batch.json").toPath(), "{}".getBytes());
        assertEquals(List.of(directory), dart.call("h2read/local_import", "sessions", null).value);
        assertEquals("success", dart.call("h2read/local_import", "sweep", null).kind);
        assertEquals(List.of(directory), dart.call("h2read/local_import", "sessions", null).value);
        assertEquals("success", dart.call("h2read/local_import", "release", Map.of("directory", directory)).kind);
        assertEquals("success", dart.call("h2read/local_import", "discard", Map.of("directory", directory)).kind);
        assertEquals(List.of(), dart.call("h2read/local_import", "sessions", null).value);

        // Anything outside the shared roots is refused.
        one.put("root", "/data");
        // With /data as the root, the same a.txt path is refused with the error code browser.
        DartExecutor.Reply refused = dart.call("h2read/local_import", "copy", one);
        assertEquals("browser", refused.errorCode);
        assertEquals("不能访问共享存储以外的路径", refused.errorMessage);
    }
}
