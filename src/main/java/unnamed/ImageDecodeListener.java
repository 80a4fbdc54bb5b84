/*
 * Header callback for ImageDecoder that runs before pixels are decoded: it sets the target color
 * space and further decoder options. Then, when the shared decode state holds an ImageSource, it
 * passes that source's nativeHandle and the header's width and height to FlutterJNI.b.
 */
package unnamed;

import android.graphics.ImageDecoder;
import android.util.Size;

import io.flutter.embedding.engine.FlutterJNI;

public final class ImageDecodeListener implements ImageDecoder.OnHeaderDecodedListener {
    public final ImageDecodeState state;

    public ImageDecodeListener(ImageDecodeState state) {
        this.state = state;
    }

    @Override
    public final void onHeaderDecoded(ImageDecoder imageDecoder, ImageDecoder.ImageInfo imageInfo, ImageDecoder.Source source) {
        ImageDecodeState state = this.state;
        imageDecoder.setTargetColorSpace(ColorSpaceHolder.targetColorSpace());
        DecoderHelper.configure(imageDecoder);
        // The cast fails if state.imageSource holds another type; a null value skips the size
        // report.
        ImageSource imageSource = (ImageSource) state.imageSource;
        if (imageSource != null) {
            Size size = imageInfo.getSize();
            FlutterJNI.b(imageSource.nativeHandle, size.getWidth(), size.getHeight());
        }
    }
}
