package unnamed;

import java.io.IOException;

/** An image body that is empty, too large, truncated or of no accepted format; the next host is tried. */
public final class UnsupportedFormatException extends IOException {
    public UnsupportedFormatException() {
        super("Unsupported image format");
    }
}
