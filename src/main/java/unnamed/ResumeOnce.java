/*
 * Wraps an ErrorCallback so that only the first onError call reaches the delegate, even across
 * threads; the atomic change of _invoked$volatile from 0 to 1 decides which call that is.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater;

public final class ResumeOnce extends BaseSampleQueue {
    public static final AtomicIntegerFieldUpdater INVOKED_UPDATER = AtomicIntegerFieldUpdater.newUpdater(ResumeOnce.class,
            "_invoked$volatile");

    private volatile int _invoked$volatile;
    public final ErrorCallback delegate;

    public ResumeOnce(ErrorCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void onError(Throwable exception) {
        if (INVOKED_UPDATER.compareAndSet(this, 0, 1)) {
            delegate.onError(exception);
        }
    }
}
