package unnamed

import io.flutter.plugin.common.MethodCall
import kotlin.coroutines.Continuation

/** The drama channel's "offlineDownload" call: starts storing an episode for offline viewing. */
class OfflineDownloadTask(
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    private val bridge: DramaPlayerBridge,
    private val call: MethodCall,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = DramaStore.startDownload(bridge.context, call)
}
