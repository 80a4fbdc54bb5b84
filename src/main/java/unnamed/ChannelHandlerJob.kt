package unnamed

import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/** The start of an opened drama session: prepares its video (offline copy or online) and the player. */
class ChannelHandlerJob(
    private val session: ActivationRequest,
    private val bridge: DramaPlayerBridge,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        with(OfflineVideoLoader(bridge, session)) { scope.loadVideo() }
    }
}
