/*
 * Groups static one-line wrappers around SurfaceControl, Surface, WindowInsets and MediaCodec
 * PerformancePoint constructors and setters. Each forwards its arguments unchanged, except the
 * overlay helpers, which fix the layer at 1000, the name and the pixel format.
 */
package unnamed;

import android.media.MediaCodecInfo;
import android.view.Surface;
import android.view.SurfaceControl;
import android.view.WindowInsets;

public abstract class SurfaceControlCompat {
    public static void hideSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, false);
    }

    public static Surface newSurface(SurfaceControl surfaceControl) {
        return new Surface(surfaceControl);
    }

    public static SurfaceControl.Builder newSurfaceControlBuilder() {
        return new SurfaceControl.Builder();
    }

    public static SurfaceControl.Transaction newSurfaceControlTransaction() {
        return new SurfaceControl.Transaction();
    }

    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    /**
     * The arguments follow PerformancePoint's width, height and frame-rate order.
     */
    public static MediaCodecInfo.VideoCapabilities.PerformancePoint newPerformancePoint(int i, int i2, int i3) {
        return new MediaCodecInfo.VideoCapabilities.PerformancePoint(i, i2, i3);
    }

    public static void setNotOpaque(SurfaceControl.Builder builder) {
        // A surface that is not opaque lets content behind it show through its transparent pixels.
        builder.setOpaque(false);
    }

    public static void setOverlayLayer(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        // Layer 1000 places the overlay above sibling surfaces with lower layers under the same
        // parent.
        transaction.setLayer(surfaceControl, 1000);
    }

    public static void setOverlayName(SurfaceControl.Builder builder) {
        builder.setName("Flutter Overlay Surface");
    }

    public static void setRgba8888Format(SurfaceControl.Builder builder) {
        // Format 1 is PixelFormat.RGBA_8888.
        builder.setFormat(1);
    }

    public static void showSurface(SurfaceControl.Transaction transaction, SurfaceControl surfaceControl) {
        transaction.setVisibility(surfaceControl, true);
    }

    /**
     * Sets the buffer width and height in pixels.
     */
    public static void setBufferSize(SurfaceControl.Builder builder, int i, int i2) {
        builder.setBufferSize(i, i2);
    }

    public static void noOp() {
    }
}
