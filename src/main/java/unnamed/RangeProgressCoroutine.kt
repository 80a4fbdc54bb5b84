package unnamed

import kotlinx.coroutines.CoroutineScope

/** Publishes how many bytes of an MP4 download are stored, out of the variant's size. */
class RangeProgressCoroutine(
    private val episode: EpisodeInfo,
    private val bytes: Long,
    private val request: CacheRequest,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        DramaStore.progressState.setValueAndNotify(DownloadProgress(episode.id, bytes, request.size, ""))
    }
}
