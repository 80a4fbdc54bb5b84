/*
 * IOException that carries an integer error code. Each constructor stores the code, and the
 * optional message and cause are passed to IOException.
 */
package unnamed;

import java.io.IOException;

public class ErrorCodeException extends IOException {

    public final int errorCode;

    public ErrorCodeException(int responseCode) {
        this.errorCode = responseCode;
    }

    public ErrorCodeException(Exception e, int responseCode) {
        super(e);
        this.errorCode = responseCode;
    }

    public ErrorCodeException(String msg, Exception e, int responseCode) {
        super(msg, e);
        this.errorCode = responseCode;
    }
}
