/*
 * Keeps an ArrayList of a node's children in step with that node's cached children view. Each
 * mutating override calls onModified first and then delegates to ArrayList, so the owner's
 * cachedChildren is cleared before the change, even when the change turns out to be a no-op (such
 * as removing an absent element) or throws (such as an out-of-range index). The owner is fixed at
 * construction and is the only node whose cache is cleared.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public final class OwnerTrackedList extends ArrayList {

   public final DocumentNode owner;

   public OwnerTrackedList(DocumentNode owner, int initialCapacity) {
      super(initialCapacity);
      this.owner = owner;
   }

   // Any structural change invalidates the owner's cached view of this list
   public final void onModified() {
      // Setting the cache to null forces the owner to rebuild its view the next time it needs it.
      this.owner.cachedChildren = null;
   }

   @Override
   public final boolean add(Object element) {
      onModified();
      return super.add(element);
   }

   @Override
   public final boolean addAll(Collection collection) {
      onModified();
      return super.addAll(collection);
   }

   @Override
   public final void clear() {
      onModified();
      super.clear();
   }

   @Override
   public final Object remove(int index) {
      onModified();
      return super.remove(index);
   }

   @Override
   public final boolean removeAll(Collection collection) {
      onModified();
      return super.removeAll(collection);
   }

   @Override
   public final void removeRange(int fromIndex, int toIndex) {
      onModified();
      super.removeRange(fromIndex, toIndex);
   }

   @Override
   public final boolean retainAll(Collection collection) {
      onModified();
      return super.retainAll(collection);
   }

   @Override
   public final Object set(int index, Object element) {
      onModified();
      return super.set(index, element);
   }

   @Override
   public final void add(int index, Object element) {
      onModified();
      super.add(index, element);
   }

   @Override
   public final boolean addAll(int index, Collection collection) {
      onModified();
      return super.addAll(index, collection);
   }

   @Override
   public final boolean remove(Object element) {
      onModified();
      return super.remove(element);
   }
}
