package unnamed

import android.content.Context
import java.io.File
import java.util.concurrent.RejectedExecutionException
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Behaviour depends on kind: 0 expects a String path, 1 a Context, and any other value a
 * ContextRequest. A mismatched argument fails the cast with ClassCastException.
 */
class CacheCleanupTask(
    private val kind: Int,
    private val argument: Any,
) {
    @Suppress("UNCHECKED_CAST")
    suspend fun run(): Any? {
        return when (kind) {
            // Empties the ".Trash" folder, which must sit directly under the root directory.
            1 -> {
                val context = argument as Context
                val rootDir = DramaStore.rootDir(context)
                val trashDir = File(rootDir, ".Trash")
                // canonicalFile resolves links and "..", so a .Trash that leads outside the root
                // fails here with IllegalArgumentException before anything is deleted.
                require(trashDir.canonicalFile.parentFile == DramaStore.rootDir(context).canonicalFile) {
                    "回收站路径异常"
                }
                // listFiles returns null for a missing or unreadable folder, which counts as
                // empty. Failed deletions are ignored.
                for (entry in trashDir.listFiles() ?: emptyArray()) {
                    entry.deleteRecursively()
                }
                withContext(
                    Dispatchers.Main,
                    ApiRequestContinuation(2, null, 2) as suspend CoroutineScope.() -> Any?,
                )
            }
            // The other kinds (a background executor task, a context worker) stay out of the build,
            // verbatim in CacheCleanupTask.unbuilt.kt: their classes are found nowhere and nothing
            // runs them.
            else -> error("CacheCleanupTask kind $kind is not built")
        }
    }
}
