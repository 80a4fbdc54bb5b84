package unnamed;

/**
 * Media error that carries a message, a cause, or neither.
 */
public final class MediaException extends BaseException {
    public MediaException() {
    }

    public MediaException(String message) {
        super(message);
    }

    public MediaException(Throwable cause) {
        super(cause);
    }
}
