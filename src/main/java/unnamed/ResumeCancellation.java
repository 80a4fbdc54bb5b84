/*
 * An exceptional completion for a cancelled continuation. The volatile _resumed field is reached
 * through a static updater that finds it by name, so renaming the field makes class initialisation
 * fail.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CompletedExceptionally;

public final class ResumeCancellation extends CompletedExceptionally {
    public static final AtomicIntegerFieldUpdater RESUMED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(ResumeCancellation.class, "_resumed$volatile");
    private volatile int _resumed$volatile = 0;

    public ResumeCancellation(Continuation continuation, Throwable th, boolean z) {
        // Without a cause, it builds a CancellationException whose message names the continuation.
        // Otherwise the given throwable is kept, and z is passed to the superclass unchanged.
        super(th == null ? new CancellationException("Continuation " + continuation + " was cancelled normally") : th, z);
    }
}
