/*
 * A coroutine whose body is created unintercepted when it is constructed. onStart starts that body
 * by resuming it with Unit through its dispatcher.
 */
package unnamed;

public final class SuspendRunner extends CoroutineBase {
    public final CoroutineHandle coroutine;

    public SuspendRunner(Dispatcher dispatcher, SuspendFunction2 suspendFunction2) {
        super(dispatcher, false);
        this.coroutine = CoroutineIntrinsics.createUnintercepted(this, this, suspendFunction2);
    }

    @Override // unnamed.CoroutineBase
    public final void onStart() {
        CoroutineHandle continuation = this.coroutine;
        try {
            Checks.resumeCancellable(CoroutineIntrinsics.intercepted(continuation), UnitValue.VALUE);
        } catch (Throwable error) {
            // A failure while starting first completes this coroutine with that failure, then is
            // rethrown to the caller of onStart.
            resumeWith(new FailureResult(error));
            throw error;
        }
    }
}
