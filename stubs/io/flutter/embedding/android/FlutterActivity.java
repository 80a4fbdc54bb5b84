// Stand-in for the Flutter engine's io.flutter.embedding.android.FlutterActivity: it creates an
// engine, lets the subclass configure it, and shows a FlutterView attached to it.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    protected FlutterActivityAndFragmentDelegate delegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        delegate = new FlutterActivityAndFragmentDelegate(this);
        configureFlutterEngine(delegate.getFlutterEngine());
        setContentView(delegate.onCreateView());
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return delegate == null ? null : delegate.getFlutterEngine();
    }

    /**
     * The mode is fixed to surface here, while Flutter's activity picks texture when its
     * background mode is transparent.
     */
    public RenderMode getRenderMode() {
        return RenderMode.surface;
    }

    protected FlutterActivityLaunchConfigs.BackgroundMode getBackgroundMode() {
        return FlutterActivityLaunchConfigs.BackgroundMode.opaque;
    }

    public TransparencyMode getTransparencyMode() {
        return TransparencyMode.opaque;
    }

    @Override
    protected void onDestroy() {
        if (delegate != null) {
            delegate.onDetach();
        }
        super.onDestroy();
    }
}
