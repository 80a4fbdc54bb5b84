package unnamed;

import android.view.KeyEvent;

/** A responder to key events (Flutter's KeyboardManager.Responder). */
public interface KeyResponder {
    void handleKeyEvent(KeyEvent keyEvent, KeyEventDelegate delegate);
}
