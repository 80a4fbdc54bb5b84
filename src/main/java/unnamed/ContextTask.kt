package unnamed

import android.content.Context
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

/**
 * The background step MessageCodec.awaitResult runs with a context. The step's body (kind 4) is
 * absent from this version of the program and nothing calls awaitResult, so it answers with a
 * failure that says so rather than doing work nobody can name.
 */
class ContextTask(
    private val context: Context,
    @Suppress("UNUSED_PARAMETER") completion: Continuation<Any?>?,
    private val kind: Int,
) : suspend (CoroutineScope) -> Result<Any?> {
    override suspend fun invoke(scope: CoroutineScope): Result<Any?> =
        Result.failure(UnsupportedOperationException("ContextTask kind $kind has no body in this version"))
}
