// Stand-in for the Flutter engine's io.flutter.embedding.engine.renderer.FlutterRenderer: it
// hands out texture surfaces; nothing draws them.
package io.flutter.embedding.engine.renderer;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import io.flutter.view.TextureRegistry;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterRenderer implements TextureRegistry {
    private final AtomicLong nextId = new AtomicLong();
    private final List<Producer> producers = new ArrayList<>();

    @Override
    public SurfaceProducer createSurfaceProducer() {
        Producer producer = new Producer(nextId.getAndIncrement());
        synchronized (producers) {
            producers.add(producer);
        }
        return producer;
    }

    public void releaseAll() {
        synchronized (producers) {
            for (Producer producer : producers) {
                producer.release();
            }
            producers.clear();
        }
    }

    static final class Producer implements SurfaceProducer {
        private final long id;
        private int width;
        private int height;
        private SurfaceTexture texture;
        private Surface surface;
        private Callback callback;

        Producer(long id) {
            this.id = id;
        }

        @Override
        public long id() {
            return id;
        }

        /**
         * setSize only stores the numbers and sizes no buffer, whereas Flutter's producers size
         * the surface's buffers to them.
         */
        @Override
        public void setSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        /**
         * This stub never calls onSurfaceAvailable, which Flutter calls after it recreates a
         * surface it cleaned up.
         */
        @Override
        public void setCallback(Callback callback) {
            this.callback = callback;
        }

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                texture = new SurfaceTexture((int) id);
                surface = new Surface(texture);
            }
            return surface;
        }

        @Override
        public synchronized void release() {
            if (surface != null) {
                if (callback != null) {
                    callback.onSurfaceCleanup();
                }
                surface.release();
                texture.release();
                surface = null;
            }
        }
    }
}
