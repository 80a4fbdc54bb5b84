package unnamed;

/**
 * Receives one line of text; FileTask's default mode hands its argument on to it.
 */
public interface TextReceiver {

    void receive(String text);
}
