package unnamed;

import java.io.IOException;

/** The short-drama service is not open (HTTP 403 or 503); the message is for the user. */
public final class ServiceUnavailableException extends IOException {
    public ServiceUnavailableException(String message) {
        super(message);
    }
}
