/*
 * Sorted-set view over the keys of a sorted map, holding the same Mutex owner as its parent. Head,
 * sub and tail views wrap the map's own range maps, so they read the same data and carry the same
 * owner.
 */
package unnamed;

import java.util.Comparator;
import java.util.SortedMap;
import java.util.SortedSet;

public class SortedKeyView extends KeyView implements SortedSet {
    public final Mutex owner;

    public SortedKeyView(Mutex map, SortedMap sortedMap) {
        super(map, sortedMap);
        this.owner = map;
    }

    /**
     * Casts the inherited delegate to SortedMap; every order query and range view reads through
     * this cast.
     */
    public SortedMap getBackingMap() {
        return (SortedMap) delegate;
    }

    @Override // java.util.SortedSet
    public final Comparator comparator() {
        return getBackingMap().comparator();
    }

    @Override // java.util.SortedSet
    public final Object first() {
        // firstKey and lastKey throw NoSuchElementException on an empty map.
        return getBackingMap().firstKey();
    }

    @Override // java.util.SortedSet
    public SortedSet headSet(Object obj) {
        return new SortedKeyView(this.owner, getBackingMap().headMap(obj));
    }

    @Override // java.util.SortedSet
    public final Object last() {
        return getBackingMap().lastKey();
    }

    @Override // java.util.SortedSet
    public SortedSet subSet(Object obj, Object obj2) {
        return new SortedKeyView(this.owner, getBackingMap().subMap(obj, obj2));
    }

    @Override // java.util.SortedSet
    public SortedSet tailSet(Object obj) {
        return new SortedKeyView(this.owner, getBackingMap().tailMap(obj));
    }
}
