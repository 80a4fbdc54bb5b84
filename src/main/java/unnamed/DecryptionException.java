package unnamed;

import java.io.IOException;

/** A video range that cannot be decrypted. */
public final class DecryptionException extends IOException {
    public DecryptionException(String message) {
        super(message);
    }
}
