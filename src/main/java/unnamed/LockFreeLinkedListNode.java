package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * Node of a concurrent doubly linked list. Removed nodes are unlinked from their neighbours by
 * {@link #remove()}. The link fields are accessed by name through the field updaters.
 */
public abstract class LockFreeLinkedListNode {
  private volatile Object _next$volatile;
  private volatile Object _prev$volatile;

  public static final AtomicReferenceFieldUpdater nextUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode.class, Object.class, "_next$volatile");
  public static final AtomicReferenceFieldUpdater prevUpdater = AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode.class, Object.class, "_prev$volatile");

  public LockFreeLinkedListNode(ListHeadNode initialState) {
    this._prev$volatile = initialState;
  }

  public final void cleanPrev() {
    prevUpdater.set(this, null);
  }

  public abstract boolean isRemoved();

  // Returns null when there is no next node or the list is closed.
  public final LockFreeLinkedListNode getNext() {
    Object next = nextUpdater.get(this);
    if (next == LinkedListSymbols.CLOSED) return null;
    return (LockFreeLinkedListNode) next;
  }

  // Links the closest live predecessor and the closest live successor to each other,
  // skipping this node and any other removed nodes between them.
  public final void remove() {
    if (this.getNext() == null) return; // the last node is never unlinked
    retry:
    while (true) {
      LockFreeLinkedListNode prev = (LockFreeLinkedListNode) prevUpdater.get(this);
      while (prev != null && prev.isRemoved())
        prev = (LockFreeLinkedListNode) prevUpdater.get(prev);
      // Now prev is not removed, or null
      LockFreeLinkedListNode next = this.getNext();
      while (next.isRemoved()) {
        LockFreeLinkedListNode nextContinue = next.getNext();
        if (nextContinue == null) break;
        next = nextContinue;
      }
      // Now next is not removed, or it is the last node
      while (true) {
        Object prevOfNext = prevUpdater.get(next);
        // A cleaned prev stays null
        LockFreeLinkedListNode newPrev = prevOfNext == null ? null : prev;
        do {
          if (prevUpdater.compareAndSet(next, prevOfNext, newPrev)) {
            if (prev != null) {
              nextUpdater.set(prev, next);
            }
            // Start over if a neighbour was removed in the meantime
            if (next.isRemoved() && next.getNext() != null || prev != null && prev.isRemoved())
              continue retry;
            return;
          }
        } while (prevUpdater.get(next) == prevOfNext);
      }
    }
  }
}
