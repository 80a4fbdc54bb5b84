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

    /**
     * Book and comic import limits by extension, the ones ImportTask applies to a picked file:
     * archives (cbz, zip, cbr, rar) up to 2 GB, EPUB up to 64 MB, TXT up to 32 MB; 0 for any
     * other file, which is not supported.
     */
    public static long sizeLimitFor(String name) {
        switch (kotlin.text.StringsKt.substringAfterLast(name, '.', "").toLowerCase(java.util.Locale.ROOT)) {
            case "cbz":
            case "zip":
            case "cbr":
            case "rar":
                return 2147483648L;
            case "epub":
                return 67108864L;
            case "txt":
                return 33554432L;
            default:
                return 0L;
        }
    }

    public static boolean isSupportedName(String name) {
        return sizeLimitFor(name) > 0L;
    }

    public static String errorMessageFor(String name) {
        long limit = sizeLimitFor(name);
        return limit == 2147483648L ? "漫画压缩包超过2GB上限" : limit == 67108864L ? "EPUB 超过64MB上限" : "TXT 超过32MB上限";
    }
}
