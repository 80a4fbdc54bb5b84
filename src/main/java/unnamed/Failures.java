package unnamed;

/** R8-outlined throw sites of Kotlin's require/check/error (see Logger2). */
public final class Failures {
    private Failures() {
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
        throw Logger2.failure(message);
    }

    public static <T> T failMissing(String message) {
        throw Logger2.failure(message);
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
