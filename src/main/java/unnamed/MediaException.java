/*
 * Exception type based on the RAR library's RarException, with constructors that pass a message or
 * cause to it.
 */
package unnamed;

import com.github.junrar.exception.RarException;

public final class MediaException extends RarException {
    public MediaException() {
    }

    public MediaException(String message) {
        super(message);
    }

    public MediaException(Throwable cause) {
        super(cause);
    }
}
