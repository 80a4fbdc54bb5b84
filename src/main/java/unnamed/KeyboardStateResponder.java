package unnamed;

import java.util.Map;

/**
 * The embedder key responder (the first of the keyboard's responders) as the keyboard channel
 * reads it: its pressed keys, physical to logical key.
 */
public abstract class KeyboardStateResponder implements KeyResponder {
    public final Map<Long, Long> pressedKeys;

    protected KeyboardStateResponder(Map<Long, Long> pressedKeys) {
        this.pressedKeys = pressedKeys;
    }
}
