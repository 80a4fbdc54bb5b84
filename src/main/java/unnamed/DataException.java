package unnamed;

import java.io.IOException;

/**
 * An import failure whose message is meant for the user. Callers show getMessage() as it is and
 * give every other failure a fixed message.
 */
public final class DataException extends IOException {
    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
