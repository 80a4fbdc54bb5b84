/*
 * SortedMap view that guards a backing SortedMap with a shared Mutex, building on MapWrapper.
 * firstKey and lastKey lock that mutex. headMap, subMap and tailMap wrap the backing range view in
 * a new instance that shares the same lock. keySet returns a SortedKeyView on the same lock,
 * created on first use.
 */
package unnamed;

import java.util.Comparator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;

public class SynchronizedSortedMap extends MapWrapper implements SortedMap {
    /**
     * Created on the first keySet call and reused afterwards.
     */
    public SortedSet keySetCache = null;
    public final Mutex lock;

    public SynchronizedSortedMap(Mutex lock, SortedMap backingMap) {
        super(lock, backingMap);
        this.lock = lock;
    }

    public SortedSet createKeySet() {
        return new SortedKeyView(this.lock, this.getBackingMap());
    }

    public SortedSet getCachedKeySet() {
        SortedSet keySet = this.keySetCache;
        if (keySet == null) {
            keySet = this.createKeySet();
            this.keySetCache = keySet;
        }

        return keySet;
    }

    @Override
    public final Comparator comparator() {
        // Per the SortedMap contract, this returns null when the backing map uses natural
        // ordering.
        return this.getBackingMap().comparator();
    }

    public SortedMap getBackingMap() {
        // Casts the map held by MapWrapper back to SortedMap for the sorted operations.
        return (SortedMap)this.backingMap;
    }

    @Override
    public final Object firstKey() {
        synchronized (this.lock) {
            return this.getBackingMap().firstKey();
        }
    }

    @Override
    public SortedMap headMap(Object toKey) {
        SortedMap map = this.getBackingMap().headMap(toKey);
        // Range views write through to the original map; passing this.lock puts them under the
        // same monitor as the parent.
        return new SynchronizedSortedMap(this.lock, map);
    }

    @Override
    public Set keySet() {
        return this.getCachedKeySet();
    }

    @Override
    public final Object lastKey() {
        synchronized (this.lock) {
            return this.getBackingMap().lastKey();
        }
    }

    @Override
    public SortedMap subMap(Object fromKey, Object toKey) {
        SortedMap map = this.getBackingMap().subMap(fromKey, toKey);
        return new SynchronizedSortedMap(this.lock, map);
    }

    @Override
    public SortedMap tailMap(Object fromKey) {
        SortedMap map = this.getBackingMap().tailMap(fromKey);
        return new SynchronizedSortedMap(this.lock, map);
    }
}
