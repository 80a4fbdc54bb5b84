package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;
import kotlinx.coroutines.sync.Semaphore;

import kotlin.jvm.functions.Function0;

/**
 * The source bridge channel's side of the activity: its channel, the scope its calls run in, and
 * the running calls by task id, which "cancel" reaches.
 */
public final class SourceChannelHandler {
    /** Source calls take one of the app's shared permits, so they don't run unbounded in parallel. */
    public static final Semaphore sourcePermits = StorageConstants.SHARED;
    public final MethodChannel channel;
    public final CoroutineScope scope;
    public final ConcurrentHashMap tasks = new ConcurrentHashMap();

    public SourceChannelHandler(Context context, MethodChannel channel) {
        this.channel = channel;
        this.scope = CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(ContextCompat.getMainExecutor(context)));
    }

    /** Answers a call once: the shared flag lets only the first of the job's and the cancel's answers through. */
    public static void deliver(AtomicBoolean finished, SourceChannelHandler dispatcher, Function0 answer) {
        if (finished.compareAndSet(false, true)) {
            answer.invoke();
        }
    }

    /** One source-bridge request. No source method is served yet, so each one fails. */
    public final Object handle(MethodCall request) {
        throw new UnsupportedOperationException(request.method);
    }

    public final void dispose() {
        this.channel.setMethodCallHandler(null);
        CoroutineLauncher.cancelScope(this.scope);
        this.tasks.clear();
    }
}
