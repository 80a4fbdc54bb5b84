/*
 * Checks the activity's channel wiring and rotary input: every listed channel answers an unknown
 * method as not implemented, two other channels give their own answers, and a generic scroll event
 * becomes an h2read/rotary "scroll" message to Dart with the delta in dp.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.util.Collections;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Channels whose handler answers an unknown method with notImplemented. */
    private static final String[] CHANNELS = {"h2read/app_updates", "h2read/export", "h2read/comic_archive",
            "h2read/drama", "h2read/legacy_upgrade", "h2read/reader_background", "h2read/audiobook_keepalive",
            "h2read/book_picker", "h2read/local_import", "h2read/vip", "h2read/font_import", "h2read/ime",
            "h2read/window", "h2read/lan_transfer"};

    @Test
    public void everyChannelReachesItsHandler() {
        DartSide dart = DartSide.start();
        for (String channel : CHANNELS) {
            // The channel name is the assertion message, so a failure names the channel that did
            // not reach its handler.
            assertEquals(channel, "notImplemented", dart.call(channel, "noSuchMethod", null).kind);
        }
        // "cancel" of an unknown source task succeeds; the endpoint handler reports a call without
        // a path as its error.
        assertEquals("success", dart.call("h2read/source_bridge", "cancel", Collections.singletonMap("taskId", "t1")).kind);
        assertEquals("endpoint_config", dart.call("h2read/endpoints", "document", null).errorCode);
    }

    @Test
    public void rotaryScrollSendsTheDeltaInDp() {
        DartSide dart = DartSide.start();
        MainActivity activity = dart.activity;
        assertTrue(activity.dispatchGenericMotionEvent(rotary(1.0f)));
        float density = activity.getResources().getDisplayMetrics().density;
        // The expected delta is the raw axis negated, scaled to pixels and divided by density;
        // e.g. axis 1.0 with a scroll factor of 64 px at density 2 gives -32 dp.
        double expected = -1.0 * ViewConfiguration.get(activity).getScaledVerticalScrollFactor() / density;
        DartExecutor.HostMessage sent = last(dart);
        assertEquals("h2read/rotary", sent.channel);
        assertEquals("scroll", sent.method);
        // On a default device the argument is the bare Double, not a map.
        assertEquals(expected, (Double) sent.arguments, 1e-6);

        // A low-resolution rotary encoder gets the delta in a map flagged lowResolution.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature("android.hardware.rotaryencoder.lowres", true);
        // A second side is started because the low-resolution feature is set only after the first
        // one was built.
        DartSide lowRes = DartSide.start();
        lowRes.activity.dispatchGenericMotionEvent(rotary(-2.0f));
        Map<?, ?> map = (Map<?, ?>) last(lowRes).arguments;
        // Axis -2.0 gives -2 times the axis-1.0 delta: with the numbers above, 64 dp.
        assertEquals(-2.0 * expected, (Double) map.get("delta"), 1e-6);
        assertEquals(Boolean.TRUE, map.get("lowResolution"));
    }

    private static DartExecutor.HostMessage last(DartSide dart) {
        // Takes the newest message sent to Dart; with none the index is -1 and get throws.
        return dart.hostMessages().get(dart.hostMessages().size() - 1);
    }

    /**
     * Builds a one-pointer ACTION_SCROLL event whose scroll axis carries the given value, for
     * dispatchGenericMotionEvent.
     */
    private static MotionEvent rotary(float axis) {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_SCROLL, axis);
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{properties},
                new MotionEvent.PointerCoords[]{coords}, 0, 0, 1f, 1f, 0, 0, 4194304, 0);
    }
}
