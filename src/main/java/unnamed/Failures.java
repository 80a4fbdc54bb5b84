package unnamed;

/**
 * R8-outlined throw sites of Kotlin's require/check/error: each method throws and never returns.
 * A failed requirement or a message for the user is an IllegalArgumentException; a failed check
 * is an IllegalStateException.
 */
public final class Failures {
    private Failures() {
    }

    static RuntimeException failure(String message) {
        return "Check failed.".equals(message) ? new IllegalStateException(message) : new IllegalArgumentException(message);
    }

    /** Throws IOException(message), as OkHttp does for a canceled call ("Canceled"). */
    public static <T> T ioFailure(String message) {
        throw ObjectUtils.<RuntimeException>sneaky(new java.io.IOException(message));
    }

    public static <T> T argument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static <T> T requirementFailed(String message) {
        throw new IllegalArgumentException(message);
    }

    public static <T> T illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static <T> T fail(String message) {
        throw failure(message);
    }

    public static <T> T failMissing(String message) {
        throw failure(message);
    }

    public static <T> T checkFailed(String message) {
        throw new IllegalStateException(message);
    }

    public static <T> T state(String message) {
        throw new IllegalStateException(message);
    }

    public static <T> T illegalState(String message) {
        throw new IllegalStateException(message);
    }
}
