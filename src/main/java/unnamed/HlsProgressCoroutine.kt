package unnamed

import kotlinx.coroutines.CoroutineScope

/** Publishes the bytes an HLS download has stored so far (the total is not known in advance). */
class HlsProgressCoroutine(
    private val episode: EpisodeInfo,
    private val bytes: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DramaStore.progressState.setValueAndNotify(DownloadProgress(episode.id, bytes, 0L, ""))
    }
}
