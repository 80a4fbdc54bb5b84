/*
 * Drives the h2read/book_picker channel end to end under Robolectric. A Dart-side call starts the
 * system picker with request 8242, and the test answers with a content URI that the Documents
 * provider serves from a cache folder. The reply then carries what the import made of that file: a
 * copy in a pick_ session, a list of archive entries, or an error. pick() depends on start()
 * having set Documents.dir and registered the provider under the authority used in the URIs.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import com.welrarex.h2read_flutter.DartSide;
import com.welrarex.h2read_flutter.Documents;
import com.welrarex.h2read_flutter.MainActivity;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The book picker's result (request 8242) read by ImportTask, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ImportTaskTest {
    private MainActivity activity;
    private DartExecutor dart;

    @Before
    public void start() {
        // DartSide supplies the running MainActivity and the executor that plays Dart's side of
        // the channels.
        DartSide side = DartSide.start();
        activity = side.activity;
        dart = side.dart;
        Documents.dir = new File(activity.getCacheDir(), "picked");
        // The folder must exist before the tests write documents into it.
        Documents.dir.mkdirs();
        Robolectric.setupContentProvider(Documents.class, "test.documents");
    }

    /** Picks the named document the way the system picker answers request 8242. */
    private DartExecutor.Reply pick(String method, String name) {
        // The reply stays open until the picker's result arrives, which is why it is awaited after
        // receiveResult.
        DartExecutor.Reply reply = dart.dartCall("h2read/book_picker", method, null);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8242, picker.requestCode);
        // Uri.encode keeps a name like "书:1.txt", with its colon and non-ASCII characters, as one
        // path segment.
        Intent result = new Intent().setData(Uri.parse("content://test.documents/" + Uri.encode(name)))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, result);
        assertTrue(DartSide.await(reply).done);
        return reply;
    }

    /**
     * Builds a one-entry ZIP whose entry begins with the JPEG start bytes FF D8 FF, enough to pass
     * as a CBZ.
     */
    private static byte[] cbz() throws Exception {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("001.jpg"));
            zip.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0});
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    @Test
    public void pickedBooksAreCopiedIntoAPickSession() throws Exception {
        Files.write(new File(Documents.dir, "书:1.txt").toPath(), "chapter one".getBytes());
        byte[] archive = cbz();
        Files.write(new File(Documents.dir, "comic.cbz").toPath(), archive);

        Map text = (Map) pick("pick", "书:1.txt").value;
        // The colon in the picked name becomes "_" in the copy's name.
        assertEquals("书_1.txt", text.get("name"));
        // 11 is the byte length of "chapter one".
        assertEquals(11L, text.get("bytes"));
        File copy = new File((String) text.get("path"));
        assertTrue(copy.getParentFile().getName().startsWith("pick_"));
        assertArrayEquals("chapter one".getBytes(), Files.readAllBytes(copy.toPath()));

        Map comic = (Map) pick("pick", "comic.cbz").value;
        // A CBZ picked through "pick" is copied byte for byte like any other book.
        assertArrayEquals(archive, Files.readAllBytes(new File((String) comic.get("path")).toPath()));

        // Picked for its original, a CBZ is listed in place instead of copied.
        List entries = (List) pick("pickComicOrigins", "comic.cbz").value;
        assertEquals(1, entries.size());
        // Each entry reports the archive member name as its "origin".
        assertEquals("001.jpg", ((Map) entries.get(0)).get("origin"));
    }

    @Test
    public void unsupportedEmptyOrCancelledPicksGetTheCodesAnswers() throws Exception {
        Files.write(new File(Documents.dir, "notes.pdf").toPath(), "pdf".getBytes());
        Files.write(new File(Documents.dir, "empty.txt").toPath(), new byte[0]);
        Files.write(new File(Documents.dir, "fake.cbz").toPath(), "not a zip".getBytes());
        assertEquals("仅支持TXT、EPUB、CBZ、ZIP、CBR或RAR文件", pick("pick", "notes.pdf").errorMessage);
        assertEquals("文件为空", pick("pick", "empty.txt").errorMessage);
        // "not a zip" under a .cbz name fails only when the archive is opened, which happens on
        // the comic-origins path.
        assertEquals("原CBZ格式与扩展名不符", pick("pickComicOrigins", "fake.cbz").errorMessage);

        DartExecutor.Reply reply = dart.dartCall("h2read/book_picker", "pick", null);
        // A second pick while the first is pending is refused with errorCode "busy" instead of
        // starting another picker.
        assertEquals("busy", dart.dartCall("h2read/book_picker", "pick", null).errorCode);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("success", reply.kind);
        // A cancelled pick completes the first call successfully with a null value, not an error.
        assertEquals(null, reply.value);
    }
}
