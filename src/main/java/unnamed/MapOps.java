/*
 * Static wrappers over Kotlin's map helpers: building a map from pairs, merging, copying, required
 * lookup and capacity sizing.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;
import kotlin.Pair;
import kotlin.collections.MapsKt;

/** Map outlines that hand on to kotlin.collections.MapsKt. */
public final class MapOps {
    private MapOps() {
    }

    @SafeVarargs
    public static <K, V> Map<K, V> mapOf(Pair<? extends K, ? extends V>... pairs) {
        return MapsKt.mapOf(pairs);
    }

    /**
     * On equal keys the entry from other replaces the one from map, and the result is copied into
     * a fresh LinkedHashMap.
     */
    public static <K, V> LinkedHashMap<K, V> plus(Map<? extends K, ? extends V> map, Map<? extends K, ? extends V> other) {
        return new LinkedHashMap<>(MapsKt.plus(map, other));
    }

    public static <K, V> Map<K, V> copyOf(Map<? extends K, ? extends V> map) {
        return MapsKt.toMap(map);
    }

    /**
     * Throws NoSuchElementException when the key is missing.
     */
    public static <K, V> V getValue(Map<K, ? extends V> map, K key) {
        return MapsKt.getValue(map, key);
    }

    public static int capacity(int expectedSize) {
        return MapsKt.mapCapacity(expectedSize);
    }
}
