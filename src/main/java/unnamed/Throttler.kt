package unnamed

import android.content.Context
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ensureActive

/** Called between the steps of a download: stops it once its job is cancelled. */
class Throttler(
    private val kind: Int,
    private val context: CoroutineContext,
    @Suppress("UNUSED_PARAMETER") appContext: Context,
) {
    fun throttle() {
        context.ensureActive()
    }
}
