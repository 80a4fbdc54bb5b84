package unnamed;

import android.content.Context;
import android.os.Build;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import io.flutter.embedding.android.FlutterView;
import io.flutter.embedding.android.RenderMode;

import java.util.ArrayDeque;

/**
 * The Flutter view MainActivity puts in place on a watch with input compatibility on. It keeps the
 * input connection Flutter opens, the last input events for diagnostics, and a timer that waits
 * for the keyboard after a focus request in watch mode.
 */
public final class InputView extends FlutterView {
    public final FocusTimer focusTimer = new FocusTimer(this);
    public final ArrayDeque<String> events = new ArrayDeque<>();
    public boolean watchMode;
    public InputConnection connection;
    public int inputType;

    public InputView(Context context, RenderMode renderMode) {
        super(context, renderMode);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        this.connection = super.onCreateInputConnection(outAttrs);
        this.inputType = outAttrs.inputType;
        record("connection");
        return this.connection;
    }

    public final void setWatchMode(boolean watchMode) {
        this.watchMode = watchMode;
        reset();
    }

    /** Drops a pending wait for the keyboard. */
    public final void reset() {
        this.focusTimer.reset();
    }

    public final void hideInput() {
        reset();
        ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
    }

    public final boolean isImeVisible() {
        WindowInsets insets = getRootWindowInsets();
        return insets != null && Build.VERSION.SDK_INT >= 30 && insets.isVisible(WindowInsets.Type.ime());
    }

    /** Keeps the last 32 input events. */
    public final void record(String event) {
        this.events.addLast(event);
        if (this.events.size() > 32) {
            this.events.removeFirst();
        }
    }
}
