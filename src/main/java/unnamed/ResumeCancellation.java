package unnamed;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class ResumeCancellation extends vc {
    /**
     * The updater finds the field by name, so renaming _resumed$volatile or making it non-volatile
     * breaks class initialization.
     */
    public static final AtomicIntegerFieldUpdater RESUMED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(ResumeCancellation.class, "_resumed$volatile");
    private volatile int _resumed$volatile = 0;

    public ResumeCancellation(p9 continuation, Throwable th, boolean z) {
        // A null cause is replaced by a CancellationException that names the continuation.
        super(th == null ? new CancellationException("Continuation " + continuation + " was cancelled normally") : th, z);
    }
}
