/*
 * Callback with a single method that receives each PlaybackEvent.
 */
package unnamed;

public interface Listener2 {
    void onEvent(PlaybackEvent event);
}
