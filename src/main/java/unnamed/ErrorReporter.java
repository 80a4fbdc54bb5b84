package unnamed;

/** R8-outlined throw sites of Kotlin's require/check/error (see Logger2). */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static <T> T report(String message) {
        throw Logger2.failure(message);
    }

    public static <T> T fail(String message) {
        throw Logger2.failure(message);
    }
}
