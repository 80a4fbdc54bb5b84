// Stand-in for the Flutter engine's io.flutter.view.TextureRegistry.
package io.flutter.view;

import android.view.Surface;

/**
 * Unlike Flutter's TextureRegistry, this offers only createSurfaceProducer, with no
 * surface-texture or image-texture registration.
 */
public interface TextureRegistry {
    SurfaceProducer createSurfaceProducer();

    interface SurfaceProducer {
        long id();

        void setSize(int width, int height);

        int getWidth();

        int getHeight();

        void setCallback(Callback callback);

        Surface getSurface();

        void release();

        interface Callback {
            void onSurfaceAvailable();

            void onSurfaceCleanup();
        }
    }
}
