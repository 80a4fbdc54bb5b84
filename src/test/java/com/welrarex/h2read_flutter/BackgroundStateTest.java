/*
 * Checks the reader background channel end to end. A pick starts the system image picker, and the
 * chosen content URI is copied into the app's appearance directory under a bg_ name, whose path is
 * the reply. A second pick while one is pending is refused as busy. retain then keeps only the
 * named background file and deletes the other, and a cancelled pick answers null.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The reader background channel (ChannelHandler kind 1 on BackgroundState, DispatchRunnable 2-4). */
@RunWith(RobolectricTestRunner.class)
public class BackgroundStateTest {
    private static final String CHANNEL = "h2read/reader_background";

    @Test
    public void pickedImageBecomesTheBackgroundAndRetainDropsTheOthers() throws Exception {
        DartSide dart = DartSide.start();
        Activity activity = dart.activity;
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri uri = Uri.parse("content://test.docs/picked.png");
        // The content resolver serves exactly these bytes for the URI, so the copy can be compared
        // byte for byte.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(image));

        DartExecutor.Reply pick = dart.dart.dartCall(CHANNEL, "pick", null);
        // While the first pick waits on the picker, a second one is answered at once with the busy
        // error.
        assertEquals("busy", dart.call(CHANNEL, "pick", null).errorCode);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(8252, picker.requestCode);
        assertEquals("image/*", picker.intent.getType());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        File picked = new File((String) DartSide.await(pick).value);
        assertEquals(new File(activity.getFilesDir(), "h2read/appearance"), picked.getParentFile());
        assertTrue(picked.getName().startsWith("bg_"));
        assertArrayEquals(image, Files.readAllBytes(picked.toPath()));

        File older = new File(picked.getParentFile(), "bg_older");
        Files.write(older.toPath(), image);
        // retain takes a bare file name, not a path, and removes the other bg_ file in the same
        // directory.
        assertEquals("success", dart.call(CHANNEL, "retain", Collections.singletonMap("name", picked.getName())).kind);
        assertFalse(older.exists());
        assertTrue(picked.exists());

        // A cancelled pick answers null and frees the picker.
        DartExecutor.Reply cancelled = dart.dart.dartCall(CHANNEL, "pick", null);
        picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals("success", DartSide.await(cancelled).kind);
        assertNull(cancelled.value);
    }
}
