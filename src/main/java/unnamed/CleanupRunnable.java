/*
 * Answers a Flutter MethodChannel result once a cleanup finishes. Kind 0 replies with
 * success(null), and any other kind replies with an error whose code is "retain". Either reply is
 * skipped when the owner's cancelFlag is already true.
 */
package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

public final class CleanupRunnable implements Runnable {
    public final int kind;
    public final BackgroundState owner;
    public final MethodChannel.Result callback;
    
    public CleanupRunnable(BackgroundState backgroundState, MethodChannel.Result activationCallback, int i) {
        this.kind = i;
        this.owner = backgroundState;
        this.callback = activationCallback;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        MethodChannel.Result callback = this.callback;
        BackgroundState owner = this.owner;
        switch (kind) {
            case 0:
                // The cast requires owner.cancelFlag to hold an AtomicBoolean, or run throws
                // ClassCastException.
                if (!((AtomicBoolean) owner.cancelFlag).get()) {
                    callback.success(null);
                }
                break;
            default:
                if (!((AtomicBoolean) owner.cancelFlag).get()) {
                    // No details object is attached; the Dart side receives only the code and the
                    // message.
                    callback.error("retain", "旧背景清理失败", null);
                }
                break;
        }
    }
}
