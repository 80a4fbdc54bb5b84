package unnamed;

/** Told whether the framework handled a key event (Flutter's OnKeyEventHandledCallback). */
public interface KeyEventDelegate {
    void onKeyEventHandled(boolean handled);
}
