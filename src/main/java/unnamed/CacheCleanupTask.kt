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
            // Runs the work on the background executor and cancels the future with the coroutine.
            0 -> {
                val path = argument as String
                suspendCancellableCoroutine<Any?> { continuation ->
                    try {
                        // If the executor refuses the task, submit throws and the coroutine
                        // resumes with TaskResults.rejected instead of failing.
                        val future = BackgroundWork.executor.submit(ExecutorTask(0, path, continuation))
                        continuation.invokeOnCancellation(FutureCancellation(0, future))
                    } catch (e: RejectedExecutionException) {
                        continuation.resume(TaskResults.rejected)
                    }
                }
            }
            // Empties the ".Trash" folder, which must sit directly under the root directory.
            1 -> {
                val context = argument as Context
                val rootDir = DramaStore.getRootDir(context)
                val trashDir = File(rootDir, ".Trash")
                // canonicalFile resolves links and "..", so a .Trash that leads outside the root
                // fails here with IllegalArgumentException before anything is deleted.
                require(trashDir.canonicalFile.parentFile == DramaStore.getRootDir(context).canonicalFile) {
                    "回收站路径异常"
                }
                // listFiles returns null for a missing or unreadable folder, which counts as
                // empty. Failed deletions are ignored.
                for (entry in trashDir.listFiles() ?: emptyArray()) {
                    entry.deleteRecursively()
                }
                withContext(
                    Dispatchers.Main,
                    TrashCleanupFollowUp(2, null, 2) as suspend CoroutineScope.() -> Any?,
                )
            }
            else -> {
                val request = argument as ContextRequest
                suspendCancellableCoroutine<Any?> { continuation ->
                    val context = request.context as Context
                    val callback = ResultCallback(request, continuation)
                    // The work is launched in AppScope.scope rather than the caller's scope, so it
                    // is not a child of this coroutine.
                    AppScope.scope.launch(
                        block = ContextWorker(context, callback, null, 5) as suspend CoroutineScope.() -> Unit,
                    )
                }
            }
        }
    }
}
