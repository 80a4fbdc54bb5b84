/*
 * Downloads one image for a sid and vid after CoroutineLauncher.ensureActive checks the current
 * coroutine context, merging both header maps and leaving the cache in use.
 */
package unnamed

import java.io.File
import kotlin.coroutines.coroutineContext

internal suspend fun downloadImageWithHeaders(
    repository: SourceChannelHandler,
    sid: String,
    vid: String,
    cover: String,
    headerPairs: Map<String, String>,
    legacyExtras: Map<String, String>,
    target: File,
) {
    CoroutineLauncher.ensureActive(coroutineContext)
    val merged = CoroutineLauncher.merge(legacyExtras, headerPairs)
    repository.downloadImage(sid, vid, cover, merged, target, ignoreCache = false, poster = false)
}
