/*
 * Entry-set view of an mi0 map holding a shared entries array and a fixed size. Membership is
 * decided by looking the key up in the map instead of scanning the array, and iteration and array
 * copying delegate to the list returned by a().
 */
package unnamed;

import java.util.Map;

public final class MapEntrySet extends o10 {

    /**
     * Marked transient, so Java's default serialization skips all three fields.
     */
    public final transient mi0 map;
    public final transient Object[] entries;
    public final transient int size;

    public MapEntrySet(mi0 map, Object[] entries, int size) {
        this.map = map;
        this.entries = entries;
        this.size = size;
    }

    @Override // unnamed.o10
    public final int b(int offset, Object[] array) {
        return a().b(offset, array);
    }

    @Override // java.util.Collection
    public final boolean contains(Object obj) {
        if (!(obj instanceof Map.Entry)) {
            return false;
        }
        Map.Entry entry = (Map.Entry) obj;
        Object key = entry.getKey();
        Object value = entry.getValue();
        // An entry with a null value is never contained; otherwise its value must equal the map's
        // value for its key, so (k, v) matches only when the map maps k to a value equal to v.
        return value != null && value.equals(this.map.get(key));
    }

    @Override // unnamed.o10
    public final boolean f() {
        return true;
    }

    @Override // unnamed.o10
    public final k10 j() {
        return new ii0(this);
    }

    @Override // java.lang.Iterable, java.util.Collection
    public final uw0 iterator() {
        return a().listIterator(0);
    }

    @Override // java.util.Collection
    public final int size() {
        // Reports the stored count, which need not equal entries.length.
        return this.size;
    }
}
