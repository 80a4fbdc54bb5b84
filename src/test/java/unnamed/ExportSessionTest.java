/*
 * Sends export requests on the h2read/export channel to a started MainActivity and checks the
 * reply along with the intents or files that result. Books are staged under files/h2read/exports
 * with a name of 64 hex characters. They are then saved through a document picker, shared through
 * a chooser with a content URI, or copied into a shared folder. Save and share stay pending until
 * the test delivers the activity result, after which await checks that the reply completed.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;
import com.welrarex.h2read_flutter.DartSide;
import com.welrarex.h2read_flutter.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Export and share of a staged book over h2read/export, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FontUtilsTest.LinkAwareOs.class)
public class ExportSessionTest {
    /**
     * start sets these three before each test: the harness, its activity, and the executor that
     * sends method calls as if from Dart.
     */
    private DartSide side;
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() throws Exception {
        // FileProvider keeps each authority's roots in a static cache; every Robolectric test has
        // its own data directory, so roots cached by an earlier test are dropped.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // The field is private, so reflective access must be turned on before the cache can be
        // read.
        cache.setAccessible(true);
        ((Map) cache.get(null)).clear();
        side = DartSide.start();
        activity = side.activity;
        dart = side.dart;
    }

    /**
     * Writes bytes into the exports directory that export accepts; mkdirs runs first because each
     * test starts with a fresh data directory.
     */
    private File staged(String name, byte[] bytes) throws Exception {
        File dir = new File(activity.getFilesDir(), "h2read/exports");
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    /**
     * For "txt" this gives 64 characters of repeated "ab" followed by "-1.txt", the name shape a
     * staged file must have; a plain name such as book.txt is refused.
     */
    private static String hexName(String extension) {
        return "ab".repeat(32) + "-1." + extension;
    }

    /**
     * Fails unless the reply has completed, and returns the reply so its value can be read in the
     * same expression.
     */
    private static DartExecutor.Reply await(DartExecutor.Reply reply) {
        assertTrue(DartSide.await(reply).done);
        return reply;
    }

    /**
     * Every request carries the id export-1, which the cancel call in the share test refers to.
     */
    private DartExecutor.Reply export(String method, File file, String mime, String name) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", file.getPath());
        arguments.put("mime", mime);
        arguments.put("name", name);
        arguments.put("id", "export-1");
        return dart.dartCall("h2read/export", method, arguments);
    }

    @Test
    public void savedDocumentsGetTheStagedBytes() throws Exception {
        for (String[] kind : new String[][]{{"txt", "text/plain"}, {"epub", "application/epub+zip"}}) {
            byte[] bytes = ("book as " + kind[0]).getBytes();
            DartExecutor.Reply reply = export("save", staged(hexName(kind[0]), bytes), kind[1], "书." + kind[0]);
            // The save starts the document picker for a result; the test reads the intent that was
            // started and answers it itself.
            ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(8241, picker.requestCode);
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
            assertEquals(kind[1], picker.intent.getType());
            assertEquals("书." + kind[0], picker.intent.getStringExtra(Intent.EXTRA_TITLE));
            File document = new File(activity.getCacheDir(), "picked." + kind[0]);
            // The picked document starts out longer than the new bytes, so the comparison after
            // saving shows that the old tail was cut off, not just overwritten at the front.
            Files.write(document.toPath(), "older and longer content".getBytes());
            // Returning RESULT_OK with a file URI lets the pending save write there and complete
            // with true.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
            assertEquals(Boolean.TRUE, await(reply).value);
            assertArrayEquals(bytes, Files.readAllBytes(document.toPath()));
        }
    }

    @Test
    public void onlyCompleteStagedTextOrEpubIsExported() throws Exception {
        File txt = staged(hexName("txt"), "text".getBytes());
        // A PDF MIME type is refused as unsupported, and an EPUB MIME type for a staged .txt file
        // is refused as a mismatch.
        assertEquals("无法准备导出：不支持的导出格式", export("save", txt, "application/pdf", "a.pdf").errorMessage);
        assertEquals("无法准备导出：导出格式不匹配", export("save", txt, "application/epub+zip", "a.epub").errorMessage);
        File outside = new File(activity.getCacheDir(), hexName("txt"));
        Files.write(outside.toPath(), "text".getBytes());
        // Three ways to fail the complete-private-stage check: a correctly named file outside the
        // exports directory, a wrongly named file inside it, and an empty file with a valid name.
        assertEquals("无法准备导出：拒绝导出非完整私有暂存", export("save", outside, "text/plain", "a.txt").errorMessage);
        assertEquals("无法准备导出：拒绝导出非完整私有暂存", export("save", staged("book.txt", "text".getBytes()), "text/plain", "a.txt").errorMessage);
        assertEquals("无法准备导出：拒绝导出非完整私有暂存", export("save", staged(hexName("epub"), new byte[0]), "application/epub+zip", "a.epub").errorMessage);
        // The link has a valid name inside the exports directory, so only its being a symbolic
        // link can cause the refusal; spotting it relies on the LinkAwareOs lstat shadow.
        File link = new File(txt.getParentFile(), "cd".repeat(32) + "-2.txt");
        Files.createSymbolicLink(link.toPath(), outside.toPath());
        assertEquals("无法准备导出：导出拒绝符号链接", export("save", link, "text/plain", "a.txt").errorMessage);
    }

    @Test
    public void cancelledSaveAnswersFalseAndAShareIsReadableThroughTheProvider() throws Exception {
        File epub = staged(hexName("epub"), "epub bytes".getBytes());
        DartExecutor.Reply save = export("save", epub, "application/epub+zip", "书.epub");
        // While the save is still pending, a second request is answered with the error code busy.
        assertEquals("busy", export("share", epub, "application/epub+zip", "书.epub").errorCode);
        // Cancel by id succeeds, and after the picker later returns RESULT_CANCELED the save
        // completes with false.
        assertEquals("success", dart.dartCall("h2read/export", "cancel", Map.of("id", "export-1")).kind);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Boolean.FALSE, await(save).value);

        DartExecutor.Reply share = export("share", epub, "application/epub+zip", "书.epub");
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The share opens a chooser whose EXTRA_INTENT is the send intent carrying the MIME type
        // and the stream URI.
        assertEquals(8244, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/epub+zip", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        // Reading through the content resolver shows that the content URI serves exactly the
        // staged bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals("epub bytes".getBytes(), in.readAllBytes());
        }
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        assertEquals(Boolean.TRUE, await(share).value);
        // releaseShares takes no arguments and succeeds once the share has completed.
        assertEquals("success", dart.dartCall("h2read/export", "releaseShares", null).kind);
    }

    @Test
    public void directoryExportCopiesIntoTheChosenSharedFolder() throws Exception {
        // The write permission is granted before the roots are listed, and the first root becomes
        // the target.
        shadowOf(activity.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        File root = (File) StorageRoots.listRoots(activity).get(0);
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("path", staged(hexName("txt"), "shared copy".getBytes()).getPath());
        arguments.put("mime", "text/plain");
        arguments.put("name", "书.txt");
        arguments.put("root", root.getPath());
        arguments.put("directory", "Books");
        // Directory export needs no activity result; its value is the path of the copy,
        // root/Books/书.txt, built from the directory and name arguments.
        DartExecutor.Reply reply = await(dart.dartCall("h2read/export", "directory", arguments));
        assertEquals(new File(root, "Books/书.txt").getPath(), reply.value);
        assertArrayEquals("shared copy".getBytes(), Files.readAllBytes(new File(root, "Books/书.txt").toPath()));
    }
}
