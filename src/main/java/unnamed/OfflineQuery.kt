package unnamed

import java.io.File
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drama channel calls about the offline copies: kind 0 "offlineList", kind 1 "offlineUsage" (bytes
 * held by the copies and by the trash), kind 2 "offlineEmptyTrash".
 */
class OfflineQuery(
    private val bridge: DramaPlayerBridge,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend () -> Any? {
    override suspend fun invoke(): Any? = when (kind) {
        0 -> withContext(Dispatchers.IO) {
            DramaStore.listDramas(bridge.context).map { item ->
                mapOf(
                    "drama" to DramaPlayerBridge.dramaToMap(item.drama),
                    "episode" to DramaPlayerBridge.episodeToMap(item.episode),
                    "complete" to item.complete,
                    "size" to item.size,
                )
            }
        }
        1 -> withContext(Dispatchers.IO) {
            val root = DramaStore.rootDir(bridge.context)
            val trash = File(root, ".Trash")
            val total = root.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            val trashed = trash.walkTopDown().filter { it.isFile }.sumOf { it.length() }
            mapOf("used" to total - trashed, "trash" to trashed)
        }
        else -> {
            // CacheCleanupTask kind 1 empties the trash and tells Dart the offline list changed.
            withContext(Dispatchers.IO) { CacheCleanupTask(1, bridge.context).run() }
            null
        }
    }
}
