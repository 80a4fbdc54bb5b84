/*
 * Suspend state for a collect call on a ValueFlow: it holds locals kept across suspension and, on
 * resume, calls owner.collect again with itself as the continuation.
 */
package unnamed;

public final class ContinuationState extends ContinuationCallback {
    public final ValueFlow owner;
    public ValueFlow spilledOwner;
    public ValueCollector collector;
    public CollectorSlot slot;
    public CoroutineJob job;
    public Object savedValue;
    public Object pendingResult;
    public int suspendFlags;

    public ContinuationState(ValueFlow owner, ContinuationCallback continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public Object invokeSuspend(
            Object result
    ) {
        this.pendingResult = result;
        // Sets the sign bit of suspendFlags to mark this state as resumed before calling collect
        // again.
        this.suspendFlags |= Integer.MIN_VALUE;
        this.owner.collect(null, this);
        return CoroutineState.COROUTINE_SUSPENDED;
    }
}
