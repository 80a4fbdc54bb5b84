package unnamed;

import java.io.IOException;

/** A video download that failed for now; the message for the user says the breakpoint is kept. */
public final class VideoDownloadException extends IOException {
    public VideoDownloadException(String message) {
        super(message);
    }
}
