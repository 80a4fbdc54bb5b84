/*
 * Immutable hash set that keeps its elements twice: in insertion order in elements, and in an
 * open-addressed table searched by smeared hash. Size, array copies, list views and iteration read
 * the first elementCount entries of elements, while contains walks the table; the hash code is
 * computed elsewhere and passed in.
 */
package unnamed;

public final class ArrayBackedImmutableSet extends ImmutableCollection {
  public static final Object[] EMPTY_ELEMENTS = {};
  public static final ArrayBackedImmutableSet EMPTY = new ArrayBackedImmutableSet(0, 0, 0, EMPTY_ELEMENTS, EMPTY_ELEMENTS);
  public final transient Object[] elements;
  public final transient int hash;
  public final transient Object[] table;
  /**
   * Probe values are ANDed with this mask to choose a table slot, so running past the end wraps
   * around through the mask rather than through a bounds check.
   */
  public final transient int mask;
  public final transient int elementCount;

  public ArrayBackedImmutableSet(int hash, int mask, int elementCount, Object[] elements, Object[] table) {
    this.elements = elements;
    this.hash = hash;
    this.table = table;
    this.mask = mask;
    this.elementCount = elementCount;
  }

  @Override
  public int copyIntoArray(int index, Object[] dest) {
    System.arraycopy(this.elements, 0, dest, index, this.elementCount);
    return index + this.elementCount;
  }

  @Override
  public Object[] backingArray() {
    return this.elements;
  }

  @Override
  public boolean contains(Object target) {
    if (target == null) {
      return false;
    } else {
      Object[] slots = this.table;
      if (slots.length == 0) {
        return false;
      } else {
        int probe = ArraysKt.smearedHash(target);

        // Linear probing through the hash table
        while(true) {
          // Linear probing example: with mask 7 and a smeared hash of 13, the slots tried are 5,
          // 6, 7, then 0 once the probe reaches 16. A null slot ends the search, so the table
          // needs at least one empty slot for a missing target to return false.
          int slot = probe & this.mask;
          Object candidate = slots[slot];
          if (candidate == null) {
            return false;
          }

          if (candidate.equals(target)) {
            return true;
          }

          ++probe;
        }
      }
    }
  }

  @Override
  public int backingArrayEnd() {
    return this.elementCount;
  }

  @Override
  public int backingArrayStart() {
    return 0;
  }

  @Override
  public boolean isPartialView() {
    return false;
  }

  @Override
  public int hashCode() {
    return this.hash;
  }

  @Override
  public ImmutableList asList() {
    return ImmutableList.asImmutableList(this.elementCount, this.elements);
  }

  @Override
  public AbstractIterator iterator() {
    return this.list().listIterator(0);
  }

  @Override
  public int size() {
    return this.elementCount;
  }
}
