/*
 * Job whose completion resumes a wrapped continuation, with the final state converted by
 * MapsKt.toResult; resumeDirect resumes it in place, while resumeCancelled first intercepts it and
 * resumes through ObjectUtils.resumeCancellable.
 */
package unnamed;

public class ContinuationWrapper extends Job implements CoroutineStackFrame {
    public final Continuation continuation;

    public ContinuationWrapper(Continuation continuation, RequestContext context) {
        super(context, true);
        this.continuation = continuation;
    }

    @Override
    public final boolean isCancellable() {
        return true;
    }

    @Override
    public final CoroutineStackFrame getCallerFrame() {
        Continuation continuation = this.continuation;
        return continuation instanceof CoroutineStackFrame ? (CoroutineStackFrame) continuation : null;
    }

    @Override
    public void resumeCancelled(Object state) {
        ObjectUtils.resumeCancellable(CoroutineIntrinsics.intercepted(this.continuation), MapsKt.toResult(state));
    }

    @Override
    public void resumeDirect(Object state) {
        this.continuation.resumeWith(MapsKt.toResult(state));
    }
}
