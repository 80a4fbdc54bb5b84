// Stand-in for the Flutter engine's FlutterActivityAndFragmentDelegate: it owns the engine and the
// view. The private field names are the ones the host activity reaches by reflection.
package io.flutter.embedding.android;

import android.app.Activity;
import android.view.ViewTreeObserver;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;

public class FlutterActivityAndFragmentDelegate {
    private final Activity host;
    private final FlutterEngine flutterEngine;
    private FlutterView flutterView;
    private ViewTreeObserver.OnPreDrawListener activePreDrawListener;
    private final FlutterUiDisplayListener flutterUiDisplayListener = new FlutterUiDisplayListener() {
        // Empty here, while Flutter's delegate passes first-frame display on to its host.
        @Override
        public void onFlutterUiDisplayed() {
        }

        @Override
        public void onFlutterUiNoLongerDisplayed() {
        }
    };

    FlutterActivityAndFragmentDelegate(Activity host) {
        this.host = host;
        this.flutterEngine = new FlutterEngine(host);
    }

    FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    FlutterView onCreateView() {
        flutterView = new FlutterView(host);
        flutterView.addOnFirstFrameRenderedListener(flutterUiDisplayListener);
        flutterView.attachToFlutterEngine(flutterEngine);
        return flutterView;
    }

    void onDetach() {
        if (flutterView != null) {
            flutterView.detachFromFlutterEngine();
        }
        // The engine is destroyed on every detach here, while Flutter's delegate does so only when
        // its host asks.
        flutterEngine.destroy();
    }
}
