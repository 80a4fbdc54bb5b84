/*
 * Immutable map over one Object array of interleaved keys and values, with a separate
 * open-addressing index for lookups. The index is a byte[], short[] or int[] whose slots hold key
 * positions in table, and get picks its probe loop by the array's runtime type. A one-entry map
 * skips the index. entrySet, keySet and values build their views over table on first use and keep
 * them in the cache fields. Every mutator throws UnsupportedOperationException.
 */
package unnamed;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;

// Compact Object[] -> Map.
public final class CompactImmutableMap implements Map, Serializable {

    /**
     * Null, byte[], short[] or int[]. Probes mask the hash with length - 1, which reaches every
     * slot only when the length is a power of two. Empty slots hold all ones.
     */
    public final transient Object hashTable;
    /**
     * Keys and values side by side: a key at index k has its value at k ^ 1, so size entries take
     * 2 * size slots.
     */
    public final transient Object[] table;
    public final transient int size;
    /**
     * Filled lazily by the view accessors and reused afterwards. hashCode and toString share
     * entrySetCache, and containsValue shares valuesCache with values().
     */
    public transient MapEntrySet entrySetCache;
    public transient KeySetView keySetCache;
    public transient TableView valuesCache;

    public static final CompactImmutableMap EMPTY;

    public CompactImmutableMap(Object obj, Object[] objarr, int i) {
        this.hashTable = obj;
        this.table = objarr;
        this.size = i;
    }

    static {
        EMPTY = new CompactImmutableMap(null, new Object[0], 0);
    }

    public static CompactImmutableMap copyOf(Map map) {
        boolean z = map instanceof CompactImmutableMap;
        // Only a CompactImmutableMap that is not a SortedMap is returned as is. Any other map is
        // copied entry by entry through ImmutableMapBuilder, in its iteration order.
        if (!z || ((map instanceof SortedMap))) {
            Set<Entry<Object, Object>> entrySet = map.entrySet();
            int initialCapacity = entrySet != null ? entrySet.size() : 4;
            ImmutableMapBuilder builder = new ImmutableMapBuilder(initialCapacity);
            if (entrySet != null) {
                // Each entry needs a key slot and a value slot, so a 5-entry map reserves 10. The
                // array only grows here.
                int expectedSize = entrySet.size() * 2;
                Object[] objArr = (Object[]) builder.entries;
                if (expectedSize > objArr.length) {
                    builder.entries = Arrays.copyOf(objArr, ArrayGrowth.newCapacity(objArr.length, expectedSize));
                }
            }
            for (Map.Entry entry : entrySet) {
                builder.put(entry.getKey(), entry.getValue());
            }
            CompactImmutableMap build = builder.build();
            return build;
        }
        return (CompactImmutableMap) map;
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean containsKey(Object obj) {
        return get(obj) != null;
    }

    @Override
    public final boolean containsValue(Object obj) {
        // Searches the values view, which reads table from offset 1, and creates it on first use
        // just as values() does.
        TableView tableView = this.valuesCache;
        if (tableView == null) {
            int size = this.size;
            Object[] objArr = this.table;
            tableView = new TableView(objArr, 1, size);
            this.valuesCache = tableView;
        }
        return tableView.contains(obj);
    }

    @Override
    public final Set entrySet() {
        MapEntrySet mapEntrySet = this.entrySetCache;
        if (mapEntrySet == null) {
            Object[] objArr = this.table;
            mapEntrySet = new MapEntrySet(this, objArr, this.size);
            this.entrySetCache = mapEntrySet;
        }
        return mapEntrySet;
    }

    @Override
    public final boolean equals(Object obj) {
        return FontUtils.mapEquals(this, obj);
    }

    @Override
    public final Object get(Object obj) {
        Object value;
        Object obj2 = null;
        // A null key is never found and yields null.
        if (obj != null) {
            Object[] objArr = this.table;
            // With one entry the key sits at 0 and the value at 1, so a single equals check
            // replaces hashing.
            if (this.size == 1) {
                value = objArr[0];
                Objects.requireNonNull(value);
                if (value.equals(obj)) {
                    Object obj3 = objArr[1];
                    Objects.requireNonNull(obj3);
                    value = obj3;
                } else {
                    value = null;
                }
            } else {
                Object obj4 = this.hashTable;
                // No index and a size other than one means there is nothing to find, as in EMPTY.
                if (obj4 == null) {
                    value = null;
                } else {
                    // Open addressing: slots hold key indexes into table, the value sits at index ^ 1
                    if (obj4 instanceof byte[]) {
                        byte[] hashTable = (byte[]) obj4;
                        int length = hashTable.length - 1;
                        int smear = ArraysKt.smear(obj.hashCode());
                        // Linear probing starts at the smeared hash masked to the table and moves
                        // to the next slot on a mismatch, wrapping through the mask. Example:
                        // length 8 gives mask 7, so a smear of 13 starts at slot 5, then tries 6,
                        // 7 and 0.
                        while (true) {
                            int i = smear & length;
                            int i2 = hashTable[i] & 255;
                            // An empty slot ends the search with the key absent. The & 255 reads
                            // the byte unsigned, so indexes up to 254 fit.
                            if (i2 == 255) {
                                break;
                            }
                            if (obj.equals(objArr[i2])) {
                                return objArr[i2 ^ 1];
                            } else {
                                smear = i + 1;
                            }
                        }
                    } else if (obj4 instanceof short[]) {
                        short[] hashTable2 = (short[]) obj4;
                        int length2 = hashTable2.length - 1;
                        int smear2 = ArraysKt.smear(obj.hashCode());
                        while (true) {
                            int i3 = smear2 & length2;
                            // Same probe as the byte case, over unsigned 16-bit slots where 65535
                            // marks empty.
                            int i4 = hashTable2[i3] & 65535;
                            if (i4 == 65535) {
                                break;
                            }
                            if (obj.equals(objArr[i4])) {
                                return objArr[i4 ^ 1];
                            } else {
                                smear2 = i3 + 1;
                            }
                        }
                    } else {
                        // The int case holds indexes directly and marks empty slots with -1.
                        int[] hashTable3 = (int[]) obj4;
                        int length3 = hashTable3.length - 1;
                        int smear3 = ArraysKt.smear(obj.hashCode());
                        while (true) {
                            int i5 = smear3 & length3;
                            int i6 = hashTable3[i5];
                            if (i6 == -1) {
                                break;
                            } else if (!obj.equals(objArr[i6])) {
                                smear3 = i5 + 1;
                            } else {
                                return objArr[i6 ^ 1];
                            }
                        }
                    }
                    value = null;
                }
            }
            if (value == null) {
                return null;
            }
            obj2 = value;
        }
        return obj2;
    }

    @Override
    public final Object getOrDefault(Object obj, Object obj2) {
        Object obj3 = get(obj);
        // Any null from get, including the result for a null key, yields the default.
        Object obj4 = obj3 != null ? obj3 : obj2;
        return obj4;
    }

    @Override
    public final int hashCode() {
        MapEntrySet mapEntrySet = this.entrySetCache;
        if (mapEntrySet == null) {
            Object[] objArr = this.table;
            mapEntrySet = new MapEntrySet(this, objArr, this.size);
            this.entrySetCache = mapEntrySet;
        }
        // Computed from the cached entry set on each call. The result itself is not stored.
        return MapsKt.hashOf(mapEntrySet);
    }

    @Override
    public final boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public final Set keySet() {
        KeySetView keySetView = this.keySetCache;
        if (keySetView == null) {
            int i = this.size;
            Object[] objArr = this.table;
            TableView tableView = new TableView(objArr, 0, i);
            KeySetView keySetView2 = new KeySetView(this, tableView);
            this.keySetCache = keySetView2;
            keySetView = keySetView2;
        }
        return keySetView;
    }

    @Override
    public final Object put(Object obj, Object obj2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object remove(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final String toString() {
        int i = this.size;
        Timeouts.requireNonNegative("size", i);
        // Pre-sizes the buffer at 8 characters per entry, capped at 2^30, so 3 entries start at
        // 24. The output looks like {k1=v1, k2=v2}.
        int coerceAtMost = (int) Math.min(i * 8L, 1073741824L);
        StringBuilder sb = new StringBuilder(coerceAtMost);
        sb.append('{');
        boolean z = true;
        ReadOnlyIterator it = ((MapEntrySet) entrySet()).iterator();
        while (true) {
            ImmutableListInfo immutableListInfo = (ImmutableListInfo) it;
            if (!immutableListInfo.hasNext()) {
                sb.append('}');
                return sb.toString();
            }
            Map.Entry entry = (Map.Entry) immutableListInfo.next();
            // z marks the first entry, so the separator goes only between entries.
            if (!z) {
                sb.append(", ");
            }
            sb.append(entry.getKey());
            sb.append('=');
            sb.append(entry.getValue());
            z = false;
        }
    }

    @Override
    public final Collection values() {
        TableView tableView = this.valuesCache;
        if (tableView == null) {
            int size = this.size;
            Object[] objArr = this.table;
            tableView = new TableView(objArr, 1, size);
            this.valuesCache = tableView;
        }
        return tableView;
    }
}
