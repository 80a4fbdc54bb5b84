package unnamed;

import android.app.Activity;

import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.MethodChannel;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.ExecutorsKt;

/**
 * The VIP channel's side of the activity: its channel, the scope its checks run in, and whether
 * one is running.
 */
public final class PaymentRequest {
    public final Activity activity;
    public final MethodChannel channel;
    public final CoroutineScope scope;
    public boolean busy;

    public PaymentRequest(Activity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
        this.scope = CoroutineScopeKt.CoroutineScope(ExecutorsKt.from(ContextCompat.getMainExecutor(activity)));
    }
}
