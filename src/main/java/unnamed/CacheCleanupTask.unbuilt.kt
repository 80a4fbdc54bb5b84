// The kinds of CacheCleanupTask left out of the build, kept verbatim as the first commit has them:
// kind 0 runs a task on a background executor (BackgroundWork, ExecutorTask, FutureCancellation,
// TaskResults) and the other kind a context worker in an app scope (ContextRequest, ResultCallback,
// AppScope, ContextWorker); those classes are found nowhere in this version and nothing runs these
// kinds. Kind 1 (the short-drama trash) is built. See the README.
package unnamed

private abstract class CacheCleanupTaskUnbuiltKinds(private val kind: Int, private val argument: Any) {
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
