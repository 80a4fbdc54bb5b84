package unnamed;

/**
 * Exception carrying only a message; no cause is set here.
 */
public final class MessageException extends BaseException {

    public MessageException(String message) {
        super(message);
    }
}
