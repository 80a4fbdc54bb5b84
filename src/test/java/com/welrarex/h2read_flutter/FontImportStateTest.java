/*
 * Checks font import through the font_import channel. A pick starts the system picker, the
 * Documents provider serves the chosen document, and the host copies it into the incoming
 * directory Dart names and answers with the new path. The pick helper writes the document into the
 * provider's directory, answers the picker with its URI and a read grant, and waits for the reply.
 * Content that isn't a font gets the read error code, and a cancelled pick answers null.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Font import (NativeCallDispatcher kind 4 on FontImportState, BackgroundTask's font copy). */
@RunWith(RobolectricTestRunner.class)
public class FontImportStateTest {
    private static final String CHANNEL = "h2read/font_import";

    @Test
    public void aPickedTrueTypeFontIsImportedAndOthersGetTheCodesAnswers() throws Exception {
        DartSide dart = DartSide.start();
        // The provider reads from this directory, so it must be set before any document is picked.
        Documents.dir = new File(dart.activity.getCacheDir(), "picked");
        Documents.dir.mkdirs();
        // Registers Documents under the authority test.docs, which the pick URIs use.
        Robolectric.setupContentProvider(Documents.class, "test.docs");
        byte[] font = {0, 1, 0, 0, 'g', 'l', 'y', 'f'};

        Map<?, ?> imported = (Map<?, ?>) pick(dart, "test.docs/Reader.ttf", font).value;
        File file = new File((String) imported.get("path"));
        // The file lands under the canonical form of the files directory, although Dart passes an
        // absolute path.
        assertEquals(new File(dart.activity.getFilesDir().getCanonicalFile(), "h2read/reader_fonts/incoming"), file.getParentFile());
        assertArrayEquals(font, Files.readAllBytes(file.toPath()));

        // Same route, but text in place of font bytes is refused with the read error.
        assertEquals("read", pick(dart, "test.docs/Notes.ttf", "not a font".getBytes()).errorCode);

        DartExecutor.Reply cancelled = dart.dart.dartCall(CHANNEL, "pick", pickArguments(dart));
        ShadowActivity.IntentForResult picker = shadowOf(dart.activity).getNextStartedActivityForResult();
        shadowOf(dart.activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        // A cancel answers success with a null value, not an error.
        assertEquals("success", cancelled.kind);
        assertNull(cancelled.value);
    }

    /** Picks the document as the system picker would answer: a readable content URI. */
    private static DartExecutor.Reply pick(DartSide dart, String document, byte[] content) throws Exception {
        Uri uri = Uri.parse("content://" + document);
        // The URI's last segment is the file name Documents looks up.
        Files.write(new File(Documents.dir, uri.getLastPathSegment()).toPath(), content);
        DartExecutor.Reply reply = dart.dart.dartCall(CHANNEL, "pick", pickArguments(dart));
        ShadowActivity.IntentForResult picker = shadowOf(dart.activity).getNextStartedActivityForResult();
        // The picker is expected under request code 8251.
        assertEquals(8251, picker.requestCode);
        // The read grant flag comes with the URI, as in a picker's result.
        Intent answer = new Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        shadowOf(dart.activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
        return DartSide.await(reply);
    }

    /** The font import directory, as Dart names it: an absolute path. */
    private static Map<String, Object> pickArguments(DartSide dart) {
        File incoming = new File(dart.activity.getFilesDir().getAbsoluteFile(), "h2read/reader_fonts/incoming");
        // Dart names the target directory in the call's arguments, and the host writes into it.
        return Collections.singletonMap("incoming", incoming.getPath());
    }
}
