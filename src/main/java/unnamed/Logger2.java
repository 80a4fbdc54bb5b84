package unnamed;

/**
 * R8-outlined throw sites of Kotlin's require/check/error: each method throws and never returns.
 * A failed requirement or a message for the user is an IllegalArgumentException; a failed check
 * is an IllegalStateException.
 */
public final class Logger2 {
    private Logger2() {
    }

    static RuntimeException failure(String message) {
        return "Check failed.".equals(message) ? new IllegalStateException(message) : new IllegalArgumentException(message);
    }

    public static <T> T warn(String message) {
        throw failure(message);
    }

    public static <T> T error(String message) {
        throw failure(message);
    }

    public static <T> T fail(String message) {
        throw failure(message);
    }

    public static <T> T info(String message) {
        throw failure(message);
    }

    public static <T> T log(String message) {
        throw failure(message);
    }

    public static <T> T logi(String message) {
        throw failure(message);
    }

    public static <T> T h(String message) {
        throw failure(message);
    }

    public static <T> T i(String message) {
        throw failure(message);
    }

    public static <T> T reportError(String message) {
        throw failure(message);
    }

    public static void invalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static <T> T reportRequirementFailure(String message) {
        throw new IllegalArgumentException(message);
    }

    public static <T> T invalidState(String message) {
        throw new IllegalStateException(message);
    }

    public static void illegalState(String message) {
        throw new IllegalStateException(message);
    }
}
