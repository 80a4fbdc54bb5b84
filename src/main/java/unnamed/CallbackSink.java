package unnamed;

import kotlin.Unit;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.JobKt;

/** A cancellation check for work done on behalf of a coroutine: throws once its job is cancelled. */
public final class CallbackSink implements Function0<Unit> {
    public final int kind;
    public final CoroutineContext context;

    public CallbackSink(int kind, CoroutineContext context) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public Unit invoke() {
        JobKt.ensureActive(this.context);
        return Unit.INSTANCE;
    }

    /** The same check, called as a statement. */
    public void check() {
        invoke();
    }
}
