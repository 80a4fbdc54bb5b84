package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/** Ends a subscription: removes the listener from the observable MediaBridge it was added to. */
public final class CancelableDispatcher implements Function0<Unit> {
    public final int kind;
    public final MediaBridge observable;
    public final ValueListener listener;

    public CancelableDispatcher(int kind, MediaBridge observable, ValueListener listener) {
        this.kind = kind;
        this.observable = observable;
        this.listener = listener;
    }

    @Override
    public Unit invoke() {
        ((CopyOnWriteArrayList) this.observable.primary).remove(this.listener);
        return Unit.INSTANCE;
    }
}
