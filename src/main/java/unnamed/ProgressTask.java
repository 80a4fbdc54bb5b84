package unnamed;

import kotlin.Pair;

/**
 * Sends the update download's progress to Dart on the app_updates channel, as "progress" with the
 * version code, the bytes received and the announced total (-1 when unknown).
 */
public final class ProgressTask implements Runnable {
    public final UpdateManager manager;
    public final int code;
    public final long received;
    public final long total;
    public final int kind;

    public ProgressTask(UpdateManager manager, int code, long received, long total, int kind) {
        this.manager = manager;
        this.code = code;
        this.received = received;
        this.total = total;
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Nothing is sent once the update manager is cancelled.
        if (this.manager.cancelled) {
            return;
        }
        this.manager.updateStore.invokeMethod("progress", CoroutineLauncher.mapOf(
                new Pair("code", Integer.valueOf(this.code)),
                new Pair("received", Long.valueOf(this.received)),
                new Pair("total", Long.valueOf(this.total))));
    }
}
