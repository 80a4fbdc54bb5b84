package unnamed;

import java.io.IOException;

/** A range response that cannot be used; retryable when another try may still succeed. */
public final class RangeException extends IOException {
    public final boolean retryable;

    public RangeException(String message) {
        this(message, false);
    }

    public RangeException(String message, boolean retryable) {
        super(message);
        this.retryable = retryable;
    }
}
