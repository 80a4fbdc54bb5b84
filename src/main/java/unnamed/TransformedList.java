/*
 * Read-through list view that applies a ValueMapper to a source list's elements each time they are
 * accessed, with no copy or cache. size, isEmpty and removeRange go straight to the source. get
 * and remove return mapped elements, and iteration wraps the source's own list iterator in a
 * TransformListIterator.
 */
package unnamed;

import java.io.Serializable;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public final class TransformedList extends AbstractList implements RandomAccess, Serializable {
    public final List source;
    public final ValueMapper mapper;

    public TransformedList(List source, ValueMapper mapper) {
        // A null source fails here with NullPointerException; the mapper is not checked.
        source.getClass();
        this.source = source;
        this.mapper = mapper;
    }

    @Override
    public final Object get(int n) {
        List m = this.source;
        Object element = m.get(n);
        // The mapper runs again on every get, so repeated reads repeat its cost.
        Object out = this.mapper.apply(element);
        return out;
    }

    @Override
    public final boolean isEmpty() {
        return this.source.isEmpty();
    }

    @Override
    public final Iterator iterator() {
        // AbstractList's no-argument listIterator delegates to listIterator(0) below.
        ListIterator iterator = this.listIterator();
        return iterator;
    }

    @Override
    public final ListIterator listIterator(int n) {
        List m = this.source;
        ListIterator li = m.listIterator(n);
        ListIterator tli = new TransformListIterator(this, li, 0);
        return tli;
    }

    @Override
    public final Object remove(int n) {
        List m = this.source;
        Object removed = m.remove(n);
        // The source element is removed before mapping, so the source has already shrunk even if
        // the mapper throws.
        Object out = this.mapper.apply(removed);
        return out;
    }

    @Override
    public final void removeRange(int from, int to) {
        // Clearing the subList removes indices from through to minus one directly in the source,
        // without calling the mapper; removeRange(1, 3) on five elements leaves three.
        List m = this.source.subList(from, to);
        m.clear();
    }

    @Override
    public final int size() {
        return this.source.size();
    }
}
