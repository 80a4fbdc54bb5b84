package unnamed;

import android.content.Context;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ConcurrentHashMap;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;

/**
 * The source bridge channel's side of the activity: its channel, the scope its calls run in, and
 * the running calls by task id, which "cancel" reaches.
 */
public final class SourceChannelHandler extends RequestDispatcher {
    public final MethodChannel channel;
    public final CoroutineScope scope;
    public final ConcurrentHashMap tasks = new ConcurrentHashMap();

    public SourceChannelHandler(Context context, MethodChannel channel) {
        super(context);
        this.channel = channel;
        this.scope = CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(ContextCompat.getMainExecutor(context)));
    }

    public final void dispose() {
        this.channel.setMethodCallHandler(null);
        CoroutineLauncher.cancelScope(this.scope);
        this.tasks.clear();
    }
}
