/*
 * A job-registered node that removes itself from its job's state when unlinked. If the node is the
 * job's whole state, the state is swapped for the shared empty active state. If the job holds a
 * node list, the node is cut out of it with compare-and-set steps. In any other state the job is
 * left alone. parentJob must be set before unlink or toString runs.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class JobChildNode extends LinkedNode
        implements ErrorCallback, DisposeHandle, IncompleteState {

    public CancelHandle parentJob;

    @Override
    public final boolean isActive() {
        return true;
    }

    @Override
    public final void unlink() {
        CancelHandle job = getJob();
        while (true) {
            Object state = job.getState();
            if (!(state instanceof JobChildNode)) {
                // The job keeps a node list: remove this node from it
                if (state instanceof IncompleteState && ((IncompleteState) state).getList() != null) {
                    while (true) {
                        Object next = getNext();
                        // A RemovedMarker as successor means this node has already been removed.
                        if (next instanceof RemovedMarker) {
                            return;
                        }
                        if (next == this) {
                            LinkedNode node = (LinkedNode) next;
                            return;
                        }
                        LinkedNode node = (LinkedNode) next;
                        AtomicReferenceFieldUpdater removedRef = LinkedNode.removedRefUpdater;
                        // Each successor caches one RemovedMarker, created on first use and reused
                        // afterwards.
                        RemovedMarker removed = (RemovedMarker) removedRef.get(node);
                        if (removed == null) {
                            removed = new RemovedMarker(node);
                            removedRef.set(node, removed);
                        }
                        AtomicReferenceFieldUpdater nextUpdater;
                        do {
                            nextUpdater = LinkedNode.nextUpdater;
                            // Replacing next with a marker that wraps the old successor removes
                            // this node; correctPrev then repairs the successor's back link. If
                            // another thread changed next first, the enclosing loop reads it
                            // again.
                            if (nextUpdater.compareAndSet(this, next, removed)) {
                                node.correctPrev();
                                return;
                            }
                        } while (nextUpdater.get(this) == next);
                    }
                }
                return;
            }
            // The state is some other single node, which holds no list, so there is nothing to
            // unlink.
            if (state != this) {
                break;
            }
            // This node is the job's single state: swap it for the empty active state
            AtomicReferenceFieldUpdater stateUpdater = CancelHandle.stateUpdater;
            EmptyJobState empty = JobStates.EMPTY_ACTIVE;
            do {
                if (stateUpdater.compareAndSet(job, state, empty)) {
                    return;
                }
            } while (stateUpdater.get(job) == state);
        }
    }

    @Override
    public final NodeCollection getList() {
        return null;
    }

    public final CancelHandle getJob() {
        CancelHandle job = this.parentJob;
        if (job == null) {
            Checks.throwUninitialized("job");
            throw null;
        }
        return job;
    }

    @Override
    public final String toString() {
        return getClass().getSimpleName() + "@" + CoroutineIntrinsics.hexAddress(this) + "[job@" + CoroutineIntrinsics.hexAddress(getJob()) + "]";
    }
}
