/*
 * Callback interface: typed events with a data payload, then completion.
 */
package unnamed;

public interface Listener {

  public void onEvent(int eventType, Object eventData);

  public void onFinished();
}
