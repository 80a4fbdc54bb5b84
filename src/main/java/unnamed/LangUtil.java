/*
 * Static wrappers over Kotlin runtime helpers: null-aware equality and half-open integer ranges.
 */
package unnamed;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;

/** Kotlin outlines: equality and half-open ranges. */
public final class LangUtil {
    private LangUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return Intrinsics.areEqual(a, b);
    }

    /**
     * until(2, 5) covers 2, 3 and 4, and until(5, 5) is empty.
     */
    public static IntRange until(int from, int to) {
        return RangesKt.until(from, to);
    }
}
