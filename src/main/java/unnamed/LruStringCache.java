package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A LinkedHashMap that keeps at most capacity entries: past that, the eldest entry (the least
 * recently used one when accessOrder is true) is dropped. kind tells the caches apart.
 */
public final class LruStringCache extends LinkedHashMap {
    public final int capacity;
    public final int kind;

    public LruStringCache(int capacity, float loadFactor, boolean accessOrder, int kind) {
        super(capacity, loadFactor, accessOrder);
        this.capacity = capacity;
        this.kind = kind;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest) {
        return size() > capacity;
    }
}
