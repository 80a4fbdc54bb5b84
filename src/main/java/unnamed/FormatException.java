package unnamed;

import java.io.IOException;

/** Short-drama media or data in a form this app cannot use; reported to Dart as "format". */
public final class FormatException extends IOException {
    public FormatException(String message) {
        super(message);
    }
}
