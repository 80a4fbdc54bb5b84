/*
 * Base for read-only random-access lists. The index-based add, addAll, remove and set throw
 * UnsupportedOperationException, while contains, indexOf, equals, hashCode and iteration are built
 * on the size() and get(i) that subclasses supply. The static factories produce ArrayBackedList
 * instances, use the shared ArrayBackedList.EMPTY for zero length, and most of them pass their
 * arrays through SharedUtils.checkNotNullElements first.
 */
package unnamed;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ImmutableList extends ImmutableCollection implements List, RandomAccess {


    /**
     * A shared iterator built on ArrayBackedList.EMPTY at index 0, handed out by listIterator for
     * any empty list instead of allocating a new one.
     */
    public static final ImmutableListInfo EMPTY_ITERATOR = new ImmutableListInfo(ArrayBackedList.EMPTY, 0);


    @Override
    public final ImmutableList asImmutableList() {

        // Already immutable, so no copy is made; copyOf uses this and copies only when the list is
        // partial.
        return this;
    }

    @Override
    public final void add(int index, Object element) {

        throw new UnsupportedOperationException();
    }


    @Override
    public final boolean addAll(int index, Collection newElements) {

        throw new UnsupportedOperationException();
    }


    @Override
    public int copyIntoArray(int offset, Object[] dst) {
        // Writes the elements into dst from offset onward and returns the next free index; for
        // example, size 3 and offset 2 fill dst[2..4] and return 5, and a dst that is too short
        // throws ArrayIndexOutOfBoundsException.
        int count = size();

        for (int i = 0; i < count; i++) {
            Object element = get(i);
            dst[offset + i] = element;
        }
        return offset + count;
    }


    @Override

    public final boolean contains(Object obj) {
        // A null argument is never reported as contained, because indexOf returns -1 for null.
        return indexOf(obj) >= 0;
    }


    @Override
    public final boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }
        if (!(obj instanceof List)) {
            return false;
        }
        List<?> that = (List<?>) obj;
        int size = size();
        if (size != that.size()) {
            return false;
        }
        // Random-access lists are compared by index; others are walked with both iterators so that
        // sequential lists are not indexed repeatedly.
        if (that instanceof RandomAccess) {

            for (int i = 0; i < size; i++) {
                if (!CoroutineIntrinsics.equalsNullable(get(i), that.get(i))) {
                    return false;
                }
            }
            return true;
        }
        Iterator<?> iterator = iterator();
        Iterator<?> otherIterator = that.iterator();
        while (iterator.hasNext()) {
            // Returns false on the first unequal pair or when the other list runs out first; the
            // final check catches the other list being longer.
            if (otherIterator.hasNext()
                    && CoroutineIntrinsics.equalsNullable(iterator.next(), otherIterator.next())) {
                continue;
            }
            return false;
        }
        return !otherIterator.hasNext();
    }

    @Override
    public final int hashCode() {
        int size = size();
        int hashCode = 1;
        for (int i = 0; i < size; i++) {
            // Uses the same 31-based formula as List.hashCode, so equal lists hash equally; it
            // relies on every element being non-null.
            hashCode = 31 * hashCode + get(i).hashCode();

            hashCode = ~~hashCode;
        }
        return hashCode;
    }


    @Override
    public final int indexOf(Object o) {
        // Null short-circuits to -1; otherwise o.equals decides, scanning from the front.
        if (o == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (o.equals(get(i))) return i;
        }
        return -1;
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Iterator iterator() {

        return listIterator(0);
    }

    @Override
    public final ImmutableListInfo listIterator(int index) {
        // index may equal size(), placing the cursor after the last element; for example, size 3
        // accepts 0 to 3.
        if (index < 0 || index > size()) {
            throw new IndexOutOfBoundsException("index: " + index + ", size: " + size());
        }
        if (isEmpty()) {
            return EMPTY_ITERATOR;
        }
        return new ImmutableListInfo(this, index);
    }


    @Override
    public final int lastIndexOf(Object o) {
        if (o == null) {
            return -1;
        }
        for (int i = size() - 1; i >= 0; i--) {
            if (o.equals(get(i))) return i;
        }
        return -1;
    }


    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public ListIterator listIterator() {

        return listIterator(0);
    }

    @Override
    public ImmutableList subList(int fromIndex, int toIndex) {
        // The range is validated before any view is created.
        SourceFactory.checkRange(fromIndex, toIndex, size());

        int length = toIndex - fromIndex;
        // A full-length range returns this list itself, and an empty range returns the shared
        // EMPTY. Otherwise the result is a view from fromIndex with the computed length; for
        // example, size 5 and subList(1,4) give a 3-element view.
        if (length == size()) {
            return this;
        }
        switch (length) {
            case 0:
                return ArrayBackedList.EMPTY;
            default:
                return new ImmutableSubList(this, fromIndex, length);
        }
    }


    @Override
    public final Object remove(int index) {

        throw new UnsupportedOperationException();
    }


    @Override
    public final Object set(int index, Object element) {

        throw new UnsupportedOperationException();
    }


    /**
     * Performs no null check itself, so callers that need one run checkNotNullElements first; zero
     * length yields the shared EMPTY.
     */
    public static ArrayBackedList createFromArray(int length, Object[] elements) {
        return (length == 0) ? ArrayBackedList.EMPTY : new ArrayBackedList(length, elements);
    }


    public static TrackListBuilder builder() {
        return new TrackListBuilder(4);
    }


    public static ImmutableList copyOf(Collection collection) {


        if (collection instanceof ImmutableCollection) {
            ImmutableList list = ((ImmutableCollection) collection).asImmutableList();
            // Partial lists are copied through toArray into a new ArrayBackedList, and other
            // immutable lists are returned as they are.
            if (list.isPartial()) {
                Object[] array = list.toArray(ImmutableCollection.EMPTY_ARRAY);
                list = ImmutableList.createFromArray(array.length, array);
            }
            return list;
        }
        // Other collections are snapshotted with toArray and checked for nulls before being
        // wrapped.
        Object[] array = collection.toArray();
        SharedUtils.checkNotNullElements(array.length, array);

        return ImmutableList.createFromArray(array.length, array);
    }


    public static ArrayBackedList copyOfArray(Object[] elements) {
        switch (elements.length) {
            case 0:
                return ArrayBackedList.EMPTY;
            default:
                // Cloned so that later writes to the caller's array cannot change the list.
                Object[] array = elements.clone();
                SharedUtils.checkNotNullElements(array.length, array);
                return ImmutableList.createFromArray(array.length, array);
        }
    }


    public static ArrayBackedList ofFive(Long e1, Long e2, Long e3, Long e4, Long e5) {
        Object[] array = {e1, e2, e3, e4, e5};
        SharedUtils.checkNotNullElements(5, array);
        return createFromArray(5, array);
    }


    public static ArrayBackedList ofOne(Object element) {
        Object[] array = {element};
        SharedUtils.checkNotNullElements(1, array);
        return createFromArray(1, array);
    }


    public static ArrayBackedList ofTwo(Object e1, Object e2) {
        Object[] array = {e1, e2};
        SharedUtils.checkNotNullElements(2, array);
        return createFromArray(2, array);
    }


    public static ArrayBackedList sorted(ElementOrder ordering,
                                         AbstractCollection collection) {
        // getClass() forces a NullPointerException on a null ordering before any work is done.
        ordering.getClass();

        if (collection == null) {
            Iterator iterator = collection.iterator();
            ArrayList list = new ArrayList();
            iterator.getClass();
            while (iterator.hasNext()) {
                Object element = iterator.next();
                list.add(element);
            }
            collection = list;
        }
        Object[] array = collection.toArray();
        SharedUtils.checkNotNullElements(array.length, array);

        // Sorting happens after the null check, so the comparator never sees null, and the sort of
        // an object array is stable.
        Arrays.sort(array, ordering);
        return createFromArray(array.length, array);
    }
}
