package unnamed

import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/** Fetches an episode's variants again for a download whose links stopped working. */
class DramaListener(
    private val context: CoroutineContext,
    @Suppress("UNUSED_PARAMETER") listener: Any?,
    private val drama: DramaSeries,
    private val episode: EpisodeInfo,
    private val kind: Int,
) : () -> List<CacheRequest> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(): List<CacheRequest> {
        context.ensureActive()
        return ShortDramaApi.fetchVariants(drama.id, episode.id) as List<CacheRequest>
    }
}
