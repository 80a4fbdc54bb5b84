/*
 * Read-only list view over the first count slots of an array, with a shared empty instance;
 * indexed reads, copying and size all use count rather than the array length.
 */
package unnamed;

import java.util.Objects;

public final class ArrayBackedList extends k10 {
    public static final ArrayBackedList EMPTY = new ArrayBackedList(0, new Object[0]);
    public final transient Object[] elements;
    public final transient int count;

    public ArrayBackedList(int count, Object[] elements) {
        this.elements = elements;
        this.count = count;
    }

    @Override
    public final int b(int offset, Object[] dest) {
        // Copies count elements into dest starting at offset and returns the next free slot:
        // offset 2 and count 3 fill dest[2..4] and return 5. dest must have room for them.
        Object[] src = this.elements;
        int n = this.count;
        System.arraycopy(src, 0, dest, offset, n);
        return offset + n;
    }

    @Override
    public final Object[] c() {
        // Returns the backing array itself, not a copy.
        return this.elements;
    }

    @Override
    public final int d() {
        return this.count;
    }

    @Override
    public final int e() {
        return 0;
    }

    @Override
    public final boolean f() {
        return false;
    }

    @Override
    public final Object get(int index) {
        // Bounds are checked against count, so slots past it are unreachable; a null slot throws
        // instead of being returned.
        SourceFactory.checkIndex(index, this.count);
        Object result = this.elements[index];
        Objects.requireNonNull(result);
        return result;
    }

    @Override
    public final int size() {
        return this.count;
    }
}
