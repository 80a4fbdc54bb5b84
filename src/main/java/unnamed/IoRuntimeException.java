/*
 * Carries an IOException through unchecked code; ioCause stays fixed while pendingCause can be
 * reassigned.
 */
package unnamed;

import java.io.IOException;

// 包装 IOException 的 RuntimeException
public final class IoRuntimeException extends RuntimeException {

    public final IOException ioCause;
    public IOException pendingCause;

    public IoRuntimeException(IOException cause) {
        super(cause);
        ioCause = cause;
        pendingCause = cause;
    }
}
