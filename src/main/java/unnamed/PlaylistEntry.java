/*
 * Runs as a two-argument function taking a scope and a continuation. It calls worker on the
 * calling thread and posts exactly one answer to action through a main-looper Handler.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The coroutine body LegacyMigration.startUpgrade launches: runs the read and answers on the main
 * thread, with the exception's code for a LegacyMigrationException and legacy_snapshot_failed for
 * any other failure.
 */
public final class PlaylistEntry implements Function2 {
    public final Function0 worker;
    public final MethodChannel.Result action;
    public final Continuation continuation;
    public final int kind;

    public PlaylistEntry(Function0 worker, MethodChannel.Result action, Continuation continuation, int kind) {
        this.worker = worker;
        this.action = action;
        this.continuation = continuation;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            // Catching Throwable, errors included, means every run posts either a success or an
            // error.
            Object value = this.worker.invoke();
            main.post(() -> this.action.success(value));
        } catch (Throwable e) {
            // A LegacyMigrationException keeps its own code and message; any other failure gets a
            // fixed code and message.
            if (e instanceof LegacyMigrationException) {
                String code = ((LegacyMigrationException) e).code;
                main.post(() -> this.action.error(code, e.getMessage(), null));
            } else {
                main.post(() -> this.action.error("legacy_snapshot_failed", "旧数据读取失败", null));
            }
        }
        // Returns Unit without suspending, so the body finishes in one step.
        return Unit.INSTANCE;
    }
}
