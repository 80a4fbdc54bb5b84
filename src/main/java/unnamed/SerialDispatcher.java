package unnamed;

import kotlinx.coroutines.CoroutineDispatcher;

/**
 * A dispatcher that runs its tasks one after another on another dispatcher (kotlinx's
 * LimitedDispatcher, whose queue is private): DispatchTask2 kind 3 is its worker.
 */
public abstract class SerialDispatcher extends CoroutineDispatcher {
    public final CoroutineDispatcher dispatcher;

    protected SerialDispatcher(CoroutineDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    /** The next queued task, or null when the queue is empty and the worker should stop. */
    public abstract Runnable nextTask();
}
