/*
 * Runs a two-argument suspend block as a single continuation step. The first resume checks the
 * incoming result and calls the block with the stored receiver and this step as its continuation.
 * The second resume checks and returns the block's result.
 */
package unnamed;

public final class CoroutineStep extends ContinuationCallback {

    public int state;
    public final SuspendFunction2 block;
    public final BaseContinuation context;

    public CoroutineStep(BaseContinuation completion, Dispatcher dispatcher, SuspendFunction2 suspendFunction2, BaseContinuation receiver) {
        super(completion, dispatcher);
        this.block = suspendFunction2;
        this.context = receiver;
    }

    // state 0 starts the block, state 1 receives its result, any later resume is an error
    @Override // unnamed.ContinuationCallback
    public final Object invokeSuspend(Object obj) {
        int i = this.state;
        if (i == 0) {
            // The state moves on before the block is invoked, so a resume that arrives after the
            // block suspends takes the state-1 branch and not this one again.
            this.state = 1;
            Checks.throwOnFailure(obj);
            SuspendFunction2 suspendFunction2 = this.block;
            suspendFunction2.getClass();
            CodecSupport.checkArity(2, suspendFunction2);
            return suspendFunction2.invoke(this.context, this);
        }
        if (i != 1) {
            Notifier.warn("This coroutine had already completed");
            return null;
        }
        this.state = 2;
        Checks.throwOnFailure(obj);
        return obj;
    }
}
