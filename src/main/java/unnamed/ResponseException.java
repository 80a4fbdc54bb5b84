package unnamed;

import java.io.IOException;

/** An unsuccessful HTTP status from an image host; the message reads "HTTP <code>". */
public final class ResponseException extends IOException {
    public final int code;

    public ResponseException(int code) {
        super("HTTP " + code);
        this.code = code;
    }
}
