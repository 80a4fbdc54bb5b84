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

    /** Throws IOException(message), as OkHttp does for a canceled call ("Canceled"). */
    public static <T> T log(String message) {
        throw ObjectUtils.<RuntimeException>sneaky(new java.io.IOException(message));
    }
}
