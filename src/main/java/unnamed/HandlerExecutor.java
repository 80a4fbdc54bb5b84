/*
 * Adapts an Android Handler to the Executor interface, so each submitted task runs later on the
 * thread of the handler's Looper.
 */
package unnamed;

import android.os.Handler;

import java.util.concurrent.Executor;

public final class HandlerExecutor implements Executor {
    public final int index;
    public final Handler handler;

    public HandlerExecutor(Handler handler, int i) {
        this.index = i;
        this.handler = handler;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // Every index takes the default branch.
        switch (this.index) {
            default:
                this.handler.post(runnable);
                return;
        }
    }
}
