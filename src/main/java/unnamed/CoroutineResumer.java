/*
 * Runnable that resumes a coroutine continuation with a state supplied by a subclass, which also
 * provides the delegate and the cancellation handling. run enters the continuation's thread
 * context and takes the state once. It resumes with a failure, a cancellation or the successful
 * value, then restores the context. Anything thrown along the way, and a null resource, goes to
 * handleFatalException, which reports through the coroutine exception handler of the delegate's
 * context.
 */
package unnamed;

import java.util.Objects;
import java.util.concurrent.CancellationException;

public abstract class CoroutineResumer extends CoroutineBase {
    /**
     * Modes 1 and 2 make run check the context's job before resuming with a successful state.
     */
    public int dispatchMode;

    public CoroutineResumer(int i) {
        super(0L, CoroutineDefaults.DEFAULT_DISPATCHER);
        this.dispatchMode = i;
    }

    public abstract void cancelResult(Object obj, CancellationException cancellationException);

    public abstract Continuation getDelegate();

    public Throwable getExceptionalResult(Object obj) {
        Throwable th = null;
        CompletedExceptionally completedExceptionally = obj instanceof CompletedExceptionally ? (CompletedExceptionally) obj : null;
        if (completedExceptionally != null) {
            th = completedExceptionally.cause;
        }
        return th;
    }

    public Object getSuccessfulResult(Object obj) {
        return obj;
    }

    /**
     * Merges a failure from run with a failure from the resource check. With both, the second
     * becomes suppressed on the first. With only one, that one is reported.
     */
    public final void handleFatalException(Throwable th, Throwable th2) {
        if (th == null && th2 == null) {
            return;
        }
        if (th != null && th2 != null) {
            ObjectUtils.suppress(th, th2);
        }
        if (th == null) {
            th = th2;
        }
        ScriptError scriptError = new ScriptError("Fatal exception in coroutines machinery for " + this + ". " + ("Please read KDoc to 'handleFatalException' method and report this incident to maintainers"), Objects.requireNonNull(th));
        FontUtils.handleCoroutineException(getDelegate().getContext(), scriptError);
    }

    public abstract Object takeState();

    @Override // java.lang.Runnable
    public final void run() {
        Object obj;
        // Read before anything runs. A null here becomes a Failure in the checks after the try and
        // is reported as fatal.
        Object state = this.resource;
        try {
            Continuation continuation = getDelegate();
            if (continuation != null) {
                // The delegate must be a DispatchedContinuation. Any other type throws
                // ClassCastException, which the outer catch reports as fatal.
                DispatchedContinuation dispatchedContinuation = (DispatchedContinuation) continuation;
                ContinuationCallback continuation2 = dispatchedContinuation.continuation;
                Object obj2 = dispatchedContinuation.value;
                Dispatcher context = continuation2.context;
                Objects.requireNonNull(context);
                Object obj3 = SourceFactory.enterThreadContext(context, obj2);
                ThreadContextScope threadContextScope = null;
                // UNDEFINED means no thread context was entered, so no scope is tracked and the
                // finally block restores unconditionally.
                if (obj3 != SourceFactory.UNDEFINED) {
                    threadContextScope = CodecSupport.enterScope(continuation2, context, obj3);
                }
                try {
                    Dispatcher context2 = continuation2.context;
                    Objects.requireNonNull(context2);
                    // Called once, and the same value feeds both the failure check and the success
                    // path.
                    Object takeState = this.takeState();
                    Throwable exceptionalResult = this.getExceptionalResult(takeState);
                    CoroutineJob coroutineJob = null;
                    if (exceptionalResult == null) {
                        int i = this.dispatchMode;
                        if (i == 1 || i == 2) {
                            coroutineJob = (CoroutineJob) context2.get(MessageCodec.CODEC_8);
                        }
                    }
                    // An inactive job wins over a successful state: cancelResult lets the subclass
                    // release the state, and the continuation resumes with the job's
                    // CancellationException.
                    if (coroutineJob == null || coroutineJob.isActive()) {
                        if (exceptionalResult != null) {
                            continuation2.resumeWith(new Failure(exceptionalResult));
                        } else {
                            continuation2.resumeWith(this.getSuccessfulResult(takeState));
                        }
                    } else {
                        CancellationException cancellationException = coroutineJob.getCancellationException();
                        this.cancelResult(takeState, cancellationException);
                        continuation2.resumeWith(ObjectUtils.createFailure(cancellationException));
                    }
                } finally {
                    if (threadContextScope == null || threadContextScope.isValid()) {
                        SourceFactory.restoreThreadContext(context, obj3);
                    }
                }
            } else {
                throw new NullPointerException();
            }
        } catch (Throwable th) {
            Object handleFatalException;
            try {
                Objects.requireNonNull(state);
                handleFatalException = Unit.INSTANCE;
            } catch (Throwable th2) {
                handleFatalException = new Failure(th2);
            }
            handleFatalException(th, Result.exceptionOrNull(handleFatalException));
            return;
        }
        try {
            Objects.requireNonNull(state);
            obj = Unit.INSTANCE;
        } catch (Throwable th3) {
            obj = new Failure(th3);
        }
        handleFatalException(null, Result.exceptionOrNull(obj));
    }
}
