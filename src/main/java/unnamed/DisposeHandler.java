/*
 * Completes a waiting continuation for a group of child jobs. Each call to onError without a
 * throwable counts down the group's shared pending counter, and the call that brings it to zero
 * gathers every child's result, in children order, and resumes the continuation with that list. A
 * call carrying a throwable instead tries to resume the continuation exceptionally and, when that
 * succeeds, disposes everything on the disposer handle.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public final class DisposeHandler extends JobChildNode {
    private volatile Object _disposer$volatile;
    public final JobGroup group;
    public final CancellableContinuation continuation;
    public DisposableHandle disposableHandle;
    public static final AtomicReferenceFieldUpdater disposerUpdater = AtomicReferenceFieldUpdater.newUpdater(DisposeHandler.class, Object.class, "_disposer$volatile");

    public DisposeHandler(JobGroup jg, CancellableContinuation cc) {
        group = jg;
        continuation = cc;
    }

    @Override
    public final void onError(Throwable th) {
        CancellableContinuation cc = continuation;
        if (th != null) {
            // A null token from tryResume means nothing is resumed or disposed by this call.
            if (cc.tryResume(new CompletedExceptionally(th, false), null) != null) {
                cc.completeResume();
                DisposeAction handle = (DisposeAction) disposerUpdater.get(this);
                if (handle != null) handle.disposeAll();
            }
        } else if (JobGroup.pending.decrementAndGet(group) == 0) {
            List<Object> list = new ArrayList<>(group.children.length);
            for (ChildJob job : group.children) {
                Object state = job.getState();
                // A single incomplete child stops the collection with a warning and leaves the
                // continuation unresumed, and a failed child rethrows its cause.
                if (!(state instanceof Incomplete)) {
                    if (state instanceof CompletedExceptionally)
                        throw sneakyThrow(((CompletedExceptionally) state).cause);
                    list.add(FontUtils.unwrapValue(state));
                } else {
                    R8UtilsKt.warn("This job has not completed yet");
                    return;
                }
            }
            cc.resumeWith(list);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }
}
