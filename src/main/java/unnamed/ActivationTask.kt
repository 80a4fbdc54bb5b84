package unnamed

import java.util.concurrent.CancellationException

class ActivationTask(
    private val callback: ActivationCallback,
    private val source: ActivationSource,
    private val bridge: DramaPlayerBridge
) {
    suspend fun run() {
        try {
            callback.complete(source.fetch())
        } catch (error: CancellationException) {
            // Cancellation is reported without quota and then rethrown, so the coroutine still
            // ends cancelled.
            callback.report("cancelled", "已取消", null)
            throw error
        } catch (error: Exception) {
            reportError(error)
        }
    }

    private fun reportError(error: Exception) {
        val payload = DramaPlayerBridge.exceptionToError(bridge, error)
        callback.report(payload.first, payload.second, DramaPlayerBridge.quotaToMap(bridge, ShortDramaApi.quota))
    }

    /** 以去除首尾空白后的设备标识查询 VIP 状态；标识为空时抛出异常。 */
    suspend fun queryVip(phone: String, client: PaymentApiClient): ActivationResult {
        val deviceToken = phone.trim()
        if (deviceToken.isEmpty()) {
            error("读取不到设备标识，无法完成充值前校验；未展示充值二维码")
        }
        // The steps run in order: health check, VIP lookup, recharge page. If any step throws, no
        // result is returned.
        client.checkQueueHealth()
        val f = client.queryVipStatus(deviceToken)
        client.fetchRechargePage()
        return f
    }
}
