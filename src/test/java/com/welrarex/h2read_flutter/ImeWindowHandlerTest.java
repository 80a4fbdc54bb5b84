/*
 * Drives two channels through a started DartSide: an IME call opens a native text dialog only when
 * the watch feature is present, refuses a second call as busy while one is open, and answers with
 * the typed text or with null on cancel; the window channel sets the keep-screen-on flag, drops it
 * across a pause, restores it on resume and clamps brightness.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The IME channel (mode 0) and the window channel (mode 1). */
@RunWith(RobolectricTestRunner.class)
public class ImeWindowHandlerTest {
    @Test
    public void nativeInputAnswersWithTheTypedTextOrNullOnce() {
        // No watch feature is set yet, so this side refuses with the unsupported code.
        assertEquals("unsupported", DartSide.start().call("h2read/ime", "nativeInput", null).errorCode);

        // Set before the next start so that the new side is built with it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("android.hardware.type.watch", true);
        DartSide dart = DartSide.start();
        assertNotNull(dart.activity.imeCompatView);
        // dartCall leaves the reply pending, so the busy check below runs while this dialog is
        // still open.
        DartExecutor.Reply typed = dart.dart.dartCall("h2read/ime", "nativeInput", args("text", "ab", "type", "email"));
        assertEquals("busy", dart.call("h2read/ime", "nativeInput", null).errorCode);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText edit = dialog.findViewById(android.R.id.edit);
        assertEquals("ab", edit.getText().toString());
        assertEquals(33, edit.getInputType());
        edit.setText("hello");
        dialog.findViewById(android.R.id.button1).performClick();
        // Idling the main looper lets the queued reply arrive before typed.value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hello", typed.value);
        assertFalse(dialog.isShowing());

        // A secret request leaves the edit empty although "pw" was passed as its text.
        DartExecutor.Reply cancelled = dart.dart.dartCall("h2read/ime", "nativeInput", args("secret", true, "text", "pw"));
        dialog = ShadowDialog.getLatestDialog();
        assertEquals("", ((EditText) dialog.findViewById(android.R.id.edit)).getText().toString());
        dialog.findViewById(android.R.id.button2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancel answers success with a null value, not an error.
        assertEquals("success", cancelled.kind);
        assertNull(cancelled.value);
    }

    @Test
    public void keepOnFollowsPauseAndResumeAndBrightnessIsClamped() {
        DartSide dart = DartSide.start();
        Window window = dart.activity.getWindow();
        dart.call("h2read/window", "keepOn", args("on", true));
        assertTrue(keptOn(window));
        dart.call("h2read/window", "downloadLease", args("id", "d1", "active", true));
        // The active download lease does not keep the flag through a pause.
        dart.controller.pause();
        assertFalse(keptOn(window));
        dart.controller.resume();
        assertTrue(keptOn(window));

        // 2.0 is clamped to 1.0, and a negative value resets to the system default override.
        dart.call("h2read/window", "brightness", args("value", 2.0));
        assertEquals(1.0f, window.getAttributes().screenBrightness, 0f);
        dart.call("h2read/window", "brightness", args("value", -1.0));
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, window.getAttributes().screenBrightness, 0f);
    }

    private static boolean keptOn(Window window) {
        return (window.getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Builds a map from alternating keys and values, e.g. ("on", true) gives {on=true}; keys must
     * be Strings, a repeated key keeps its last value, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
