package unnamed;

import java.util.Set;
import kotlin.collections.ArraysKt;

/** Array outlines that hand on to kotlin.collections.ArraysKt. */
public final class ArrayUtil {
    private ArrayUtil() {
    }

    public static <T> Set<T> toSet(T[] elements) {
        return ArraysKt.toSet(elements);
    }
}
