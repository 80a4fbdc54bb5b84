// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterView: a plain frame that
// records the engine it is attached to and its first-frame listeners; nothing is rendered.
package io.flutter.embedding.android;

import android.content.Context;
import android.widget.FrameLayout;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import java.util.HashSet;
import java.util.Set;

public class FlutterView extends FrameLayout {
    private final Set<FlutterUiDisplayListener> flutterUiDisplayListeners = new HashSet<>();
    private FlutterEngine flutterEngine;

    public FlutterView(Context context) {
        super(context);
    }

    /**
     * The render mode is ignored here, while Flutter's view uses it to choose its rendering
     * surface.
     */
    public FlutterView(Context context, RenderMode renderMode) {
        super(context);
    }

    public void attachToFlutterEngine(FlutterEngine engine) {
        flutterEngine = engine;
    }

    public void detachFromFlutterEngine() {
        flutterEngine = null;
    }

    public FlutterEngine getAttachedFlutterEngine() {
        return flutterEngine;
    }

    public void addOnFirstFrameRenderedListener(FlutterUiDisplayListener listener) {
        flutterUiDisplayListeners.add(listener);
    }

    public void removeOnFirstFrameRenderedListener(FlutterUiDisplayListener listener) {
        flutterUiDisplayListeners.remove(listener);
    }
}
