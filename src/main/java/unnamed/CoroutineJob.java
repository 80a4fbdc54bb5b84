/*
 * Declares a job's operations as a context element: a running check, start, cancel with a cause,
 * child attachment and handler registration.
 */
package unnamed;

import java.util.concurrent.CancellationException;

public interface CoroutineJob extends ContextElement {
    boolean isRunning();

    void cancel(CancellationException cause);

    HandlerRegistration registerHandler(boolean first, boolean second, ActivationSource handler);

    ChildLink attach(ChildJob child);

    CancellationException cancellationCause();

    boolean start();
}
