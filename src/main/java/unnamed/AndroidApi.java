/*
 * Thin static wrappers around Android media-metrics and window-insets calls, so callers reach
 * these platform APIs through one class. A track-change builder comes from newTrackChangeBuilder,
 * is filled by the apply methods, and is built by the caller. Each corner getter reads one rounded
 * corner from insets that the caller supplies.
 */
package unnamed;

import android.media.metrics.LogSessionId;
import android.media.metrics.NetworkEvent;
import android.media.metrics.TrackChangeEvent;
import android.view.RoundedCorner;
import android.view.WindowInsets;

public abstract class AndroidApi {
    public static void applyBitrate(TrackChangeEvent.Builder builder, int i) {
        builder.setBitrate(i);
    }

    public static void applyCodecName(TrackChangeEvent.Builder builder, String str) {
        builder.setCodecName(str);
    }

    public static void applyContainerMimeType(TrackChangeEvent.Builder builder, String str) {
        builder.setContainerMimeType(str);
    }

    public static void applyLanguageRegion(TrackChangeEvent.Builder builder, String str) {
        builder.setLanguageRegion(str);
    }

    public static void applySampleMimeType(TrackChangeEvent.Builder builder, String str) {
        builder.setSampleMimeType(str);
    }

    public static void applyTrackChangeReason(TrackChangeEvent.Builder builder, int i) {
        builder.setTrackChangeReason(i);
    }

    /**
     * Passes 0, the platform's track-off state; applyTrackStateOn passes 1, the track-on state.
     */
    public static void applyTrackStateOff(TrackChangeEvent.Builder builder) {
        builder.setTrackState(0);
    }

    public static void applyTrackStateOn(TrackChangeEvent.Builder builder) {
        builder.setTrackState(1);
    }

    public static void applyVideoFrameRate(TrackChangeEvent.Builder builder, float f) {
        builder.setVideoFrameRate(f);
    }

    /**
     * Corner positions follow the platform numbering: 0 top-left, 1 top-right, 2 bottom-right, 3
     * bottom-left. The platform returns null when no rounded corner is reported at that position.
     */
    public static RoundedCorner getBottomLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(3);
    }

    public static RoundedCorner getBottomRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(2);
    }

    public static RoundedCorner getTopLeftCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(0);
    }

    public static RoundedCorner getTopRightCorner(WindowInsets windowInsets) {
        return windowInsets.getRoundedCorner(1);
    }

    /**
     * Uses equals against the platform's none constant, so a separate instance holding the same id
     * also counts as none.
     */
    public static boolean isNoneSessionId(LogSessionId logSessionId) {
        return logSessionId.equals(LogSessionId.LOG_SESSION_ID_NONE);
    }

    public static NetworkEvent.Builder newNetworkEventBuilder() {
        return new NetworkEvent.Builder();
    }

    /**
     * The int is the track type, which the platform builder takes only at construction.
     */
    public static TrackChangeEvent.Builder newTrackChangeBuilder(int i) {
        return new TrackChangeEvent.Builder(i);
    }
}
