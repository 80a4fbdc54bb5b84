/*
 * A continuation frame that, on resume, stores the result, sets the sign bit of label and calls
 * owner.invoke with itself as the continuation.
 */
package unnamed;

public final class ResumeContinuation2 extends ContinuationCallback {
    public PendingItem pending;
    public Object result;
    public int label;
    public final SuspendSource owner;

    public ResumeContinuation2(SuspendSource owner, ContinuationCallback frame) {
        super(frame);
        this.owner = owner;
    }

    @Override
    public final Object resume(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.invoke(null, this);
    }
}
