/*
 * Runs a suspending source and delivers its outcome to a Flutter MethodChannel result. A value
 * goes to success. Cancellation reports a "cancelled" error and is then rethrown. Any other
 * exception becomes an error built by DramaPlayerBridge.exceptionToError, together with the
 * current quota map. queryVip is a separate helper that checks a trimmed device token before
 * making three payment client calls in order.
 */
package unnamed

import java.util.concurrent.CancellationException
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class ActivationTask(
    private val callback: MethodChannel.Result?,
    private val source: suspend () -> Any?,
    private val bridge: DramaPlayerBridge?
) : suspend (CoroutineScope) -> Unit {
    /** The form DramaPlayerBridge.launchAction builds; the coroutine supplies the continuation. */
    constructor(callback: MethodChannel.Result, source: suspend () -> Any?, bridge: DramaPlayerBridge, @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?) :
        this(callback, source, bridge)

    /**
     * The scope argument is ignored; all the work happens in run.
     */
    override suspend fun invoke(scope: CoroutineScope) = run()

    suspend fun run() {
        try {
            // With a null callback the source still runs, but its value and any error are dropped.
            callback?.success(source())
        } catch (error: CancellationException) {
            callback?.error("cancelled", "已取消", null)
            // Rethrowing keeps the coroutine cancelled instead of letting it complete normally.
            throw error
        } catch (error: Exception) {
            // Other exceptions are consumed here, so the coroutine completes normally after
            // reporting.
            reportError(error)
        }
    }

    private fun reportError(error: Exception) {
        val payload = DramaPlayerBridge.exceptionToError(bridge, error)
        callback?.error(payload.first as String, payload.second as String, DramaPlayerBridge.quotaToMap(bridge, ShortDramaApi.quota))
    }

    /** 以去除首尾空白后的设备标识查询 VIP 状态；标识为空时抛出异常。 */
    suspend fun queryVip(phone: String, client: PaymentApiClient): ActivationResult {
        // Trimming makes a whitespace-only token count as empty, which throws
        // IllegalStateException.
        val deviceToken = phone.trim()
        if (deviceToken.isEmpty()) {
            error("读取不到设备标识，无法完成充值前校验；未展示充值二维码")
        }
        client.checkQueueHealth()
        val f = client.queryVipStatus(deviceToken)
        client.fetchRechargePage()
        // The status is returned only after fetchRechargePage also succeeds.
        return f
    }
}
