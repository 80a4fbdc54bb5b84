/*
 * Continuation state for the suspending DramaStore.startDownload: it records the resumed result
 * and a label, and resuming it calls startDownload again with this object.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;

public final class ResumeContinuation extends ContinuationImpl {
    public Object result;
    public int label;
    public final DramaStore owner;

    public ResumeContinuation(DramaStore dramaStore, Continuation completion) {
        super(completion);
        this.owner = dramaStore;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        this.result = obj;
        this.label |= Integer.MIN_VALUE;
        return this.owner.startDownload(null, null, this);
    }
}
