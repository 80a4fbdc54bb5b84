/*
 * RarException subtype that carries only a message string.
 */
package unnamed;

import com.github.junrar.exception.RarException;

public final class MessageException extends RarException {

    public MessageException(String message) {
        super(message);
    }
}
