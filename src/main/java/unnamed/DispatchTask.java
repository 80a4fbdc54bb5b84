/*
 * Callable that casts the owner's onRunning to Dispatcher, dispatches the stored request and
 * returns Unit; any other type in onRunning throws ClassCastException.
 */
package unnamed;

public final class DispatchTask extends Lambda implements CancelSignal {
    public final OwnerHolder owner;
    public final Request request;

    public DispatchTask(OwnerHolder owner, Request request) {
        super(0);
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final Object call() {
        ((Dispatcher) this.owner.onRunning).dispatch(this.request);
        return Unit.INSTANCE;
    }
}
