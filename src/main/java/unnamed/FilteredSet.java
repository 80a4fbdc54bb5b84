/*
 * Live Set view over a delegate set that shows only the elements a predicate accepts. Reads and
 * size walk the delegate and apply the predicate each time, so the view follows later changes to
 * the delegate, and size costs a full pass. Writes go to the delegate: adds are allowed only for
 * accepted elements, and removals only touch accepted elements, leaving the rest of the delegate
 * alone. Equality and hash code are handed to CoroutineLauncher helpers applied to this view.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;
import java.util.Set;

public class FilteredSet extends AbstractCollection implements Set {
    public final Set delegate;
    public final PredicateFn predicate;

    public FilteredSet(Set delegate, PredicateFn predicate) {
        this.delegate = delegate;
        this.predicate = predicate;
    }

    @Override
    public final boolean add(Object element) {
        // A rejected element would not be visible afterwards, so it is refused:
        // InternalErrors.fail() runs, and false is returned if that call comes back.
        if (this.predicate.apply(element)) {
            return this.delegate.add(element);
        }
        InternalErrors.fail();
        return false;
    }

    @Override
    public final boolean addAll(Collection elements) {
        Iterator iterator = elements.iterator();

        // Every element is checked before any is added, so a single rejected element leaves the
        // delegate unchanged.
        while(iterator.hasNext()) {
            Object element = iterator.next();
            if (!this.predicate.apply(element)) {
                InternalErrors.fail();
                return false;
            }
        }

        return this.delegate.addAll(elements);
    }

    @Override
    public final void clear() {
        // Removes from the delegate exactly the elements the predicate accepts, since those are
        // the only ones this view contains.
        Iterable elements = this.delegate;
        PredicateFn predicate;
        if (elements instanceof RandomAccess && elements instanceof List) {
            List list = (List)elements;
            predicate = this.predicate;
            predicate.getClass();

            // Compact the kept elements to the front, then drop the tail
            int kept = 0;
            int index;
            for(index = 0; index < list.size(); ++index) {
                Object element = list.get(index);
                // Example: for [a, B, c, D] where the predicate accepts B and D, a stays at 0 and
                // c moves from 2 to 1. kept ends at 2, and the tail from 2 to 4 is cleared,
                // leaving [a, c].
                if (!predicate.apply(element)) {
                    if (index > kept) {
                        try {
                            // If the list refuses set, compaction stops here and removeIfSlow
                            // finishes the work from the current kept and index positions.
                            list.set(kept, element);
                        } catch (UnsupportedOperationException e) {
                            CoroutineContextKt.removeIfSlow(list, predicate, kept, index);
                            return;
                        } catch (IllegalArgumentException e) {
                            CoroutineContextKt.removeIfSlow(list, predicate, kept, index);
                            return;
                        }
                    }

                    ++kept;
                }
            }

            list.subList(kept, list.size()).clear();
        } else {
            // Non-list delegates are filtered through their iterator, which must support remove.
            Iterator iterator = elements.iterator();
            predicate = this.predicate;
            predicate.getClass();

            while(iterator.hasNext()) {
                if (predicate.apply(iterator.next())) {
                    iterator.remove();
                }
            }
        }

    }

    @Override
    public final boolean contains(Object element) {
        Collection elements = this.delegate;
        elements.getClass();

        boolean found;
        // A delegate that throws ClassCastException or NullPointerException for an unsuitable
        // argument is treated as not containing it.
        try {
            found = elements.contains(element);
        } catch (ClassCastException e) {
            found = false;
        } catch (NullPointerException e) {
            found = false;
        }

        // Being in the delegate is not enough; the predicate must also accept the element.
        return found ? this.predicate.apply(element) : false;
    }

    @Override
    public final boolean containsAll(Collection elements) {
        // Stops at the first element that is not in the view. An empty argument gives true.
        Iterator iterator = elements.iterator();

        Object element;
        do {
            if (!iterator.hasNext()) {
                return true;
            }

            element = iterator.next();
        } while(this.contains(element));

        return false;
    }

    @Override
    public final boolean equals(Object other) {
        return CoroutineLauncher.setEquals(this, other);
    }

    @Override
    public final int hashCode() {
        return CoroutineLauncher.setHashCode(this);
    }

    @Override
    public final boolean isEmpty() {
        Iterator iterator = this.delegate.iterator();
        PredicateFn predicate = this.predicate;
        if (predicate == null) {
            throw new NullPointerException("predicate");
        } else {
            // Index of the first matching element, or -1 when none matches
            int index = 0;

            while(true) {
                if (iterator.hasNext()) {
                    Object element = iterator.next();
                    if (!predicate.apply(element)) {
                        ++index;
                        continue;
                    }
                } else {
                    index = -1;
                }

                // The view is empty exactly when the scan finds no accepted element. The position
                // the scan finds is not used otherwise.
                return index == -1;
            }
        }
    }

    @Override
    public final Iterator iterator() {
        Iterator iterator = this.delegate.iterator();
        // Delegate and predicate are null-checked here, so a null fails when the iterator is
        // created rather than on first use.
        iterator.getClass();
        PredicateFn predicate = this.predicate;
        predicate.getClass();
        return new FilterIterator(iterator, predicate);
    }

    @Override
    public final boolean remove(Object element) {
        // Going through contains means an element the predicate rejects is never removed from the
        // delegate, even if it is present there.
        return this.contains(element) ? this.delegate.remove(element) : false;
    }

    @Override
    public final boolean removeAll(Collection elements) {
        Iterator iterator = this.delegate.iterator();

        boolean changed = false;
        while (iterator.hasNext()) {
            Object element = iterator.next();
            // The predicate is tested first, so elements outside the view are kept even when they
            // appear in the argument.
            if (this.predicate.apply(element) && elements.contains(element)) {
                iterator.remove();
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public final boolean retainAll(Collection elements) {
        Iterator iterator = this.delegate.iterator();

        boolean changed = false;
        while (iterator.hasNext()) {
            Object element = iterator.next();
            // Only accepted elements missing from the argument are removed; rejected elements
            // always survive.
            if (this.predicate.apply(element) && !elements.contains(element)) {
                iterator.remove();
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public final int size() {
        Iterator iterator = this.delegate.iterator();

        int count = 0;
        while (iterator.hasNext()) {
            Object element = iterator.next();
            if (this.predicate.apply(element)) {
                ++count;
            }
        }

        return count;
    }

    @Override
    public final Object[] toArray() {
        // Copies through the filtered iterator, so the array length equals the number of accepted
        // elements at this moment.
        Iterator iterator = this.iterator();
        ArrayList list = new ArrayList();

        while(true) {
            FilterIterator filtered = (FilterIterator)iterator;
            if (!filtered.hasNext()) {
                return list.toArray();
            }

            ((ArrayList)list).add(filtered.next());
        }
    }

    @Override
    public final Object[] toArray(Object[] target) {
        Iterator iterator = this.iterator();
        ArrayList list = new ArrayList();

        while(true) {
            FilterIterator filtered = (FilterIterator)iterator;
            if (!filtered.hasNext()) {
                // List.toArray(target) rules apply: target is filled if it is large enough;
                // otherwise a new array of its runtime type is made.
                return list.toArray(target);
            }

            ((ArrayList)list).add(filtered.next());
        }
    }
}
