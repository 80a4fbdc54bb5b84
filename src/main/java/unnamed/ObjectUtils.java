package unnamed;

import java.io.IOException;
import java.io.Reader;
import kotlin.ResultKt;
import kotlin.io.TextStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/** Kotlin stdlib outlines: equality, close-with-cause, text reading, Result checks, ranges. */
public final class ObjectUtils {
    private ObjectUtils() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static boolean equals(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static boolean isEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static boolean pathEquals(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    /** Closes the resource; a close failure is added to the cause when there is one. */
    public static void closeFinally(AutoCloseable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            if (cause == null) {
                throw ObjectUtils.<RuntimeException>sneaky(closeFailure);
            }
            cause.addSuppressed(closeFailure);
        }
    }

    public static void closeSuppressed(AutoCloseable closeable, Throwable cause) {
        closeFinally(closeable, cause);
    }

    public static void l(AutoCloseable closeable, Throwable cause) {
        closeFinally(closeable, cause);
    }

    public static String readText(Reader reader) throws IOException {
        return TextStreamsKt.readText(reader);
    }

    public static void throwOnFailure(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static Object createFailure(Throwable exception) {
        return ResultKt.createFailure(exception);
    }

    public static IntRange until(int from, int to) {
        return RangesKt.until(from, to);
    }

    @SuppressWarnings("unchecked")
    static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }

    /** Result.exceptionOrNull: the exception a failed kotlin.Result value holds, else null. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof kotlin.Result.Failure ? ((kotlin.Result.Failure) result).exception : null;
    }
}
