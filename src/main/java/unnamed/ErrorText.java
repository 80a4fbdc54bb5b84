package unnamed;

/**
 * The text shown for a source script's error. Rewording rules for particular errors are not part
 * of this code, so the script's own message is shown as it is.
 */
public final class ErrorText {
    private ErrorText() {
    }

    public static String describe(String message) {
        return message;
    }
}
