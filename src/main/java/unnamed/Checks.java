/*
 * Static helpers that pass their arguments on to Kotlin runtime calls, or throw a bare exception
 * when a condition is false.
 */
package unnamed;

import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

/** Kotlin stdlib and precondition outlines: equality, close-with-cause, checks, map capacity. */
public final class Checks {
    private Checks() {
    }

    /**
     * Null-safe: two nulls are equal, and a null is never equal to a non-null. The next two
     * methods behave the same.
     */
    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static boolean checkEquals(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static boolean equal(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    public static void closeWithSuppressed(AutoCloseable closeable, Throwable cause) {
        ObjectUtils.closeFinally(closeable, cause);
    }

    /**
     * Picks a HashMap capacity that holds expectedSize entries under the 0.75 load factor without
     * resizing, for example 6 gives 9.
     */
    public static int capacityFor(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }

    /**
     * Rethrows the exception held by a failed kotlin.Result and returns normally on success.
     */
    public static void checkResult(Object result) {
        ResultKt.throwOnFailure(result);
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    /**
     * The message comes first, before the condition.
     */
    public static void checkArgument(String message, boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }
}
