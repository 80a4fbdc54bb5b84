package unnamed;

import java.io.IOException;

/** The daily free short-drama quota is used up (HTTP 402); the message is for the user. */
public final class QuotaExceededException extends IOException {
    public QuotaExceededException(String message) {
        super(message);
    }
}
