/*
 * Static wrappers over Kotlin's collection helpers: list concatenation, appending one element, and
 * conversion to a Set.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import kotlin.collections.CollectionsKt;

/** Collection outlines that hand on to kotlin.collections.CollectionsKt. */
public final class ListOps {
    private ListOps() {
    }

    /**
     * The concatenation is copied into a new ArrayList, so the caller gets a mutable list of its
     * own.
     */
    public static <T> ArrayList<T> plusAll(Collection<? extends T> list, Iterable<? extends T> elements) {
        return new ArrayList<>(CollectionsKt.plus(list, elements));
    }

    public static <T> List<T> plusElement(Collection<? extends T> list, T element) {
        return CollectionsKt.plus(list, element);
    }

    public static <T> Set<T> toSet(Iterable<? extends T> iterable) {
        return CollectionsKt.toSet(iterable);
    }
}
