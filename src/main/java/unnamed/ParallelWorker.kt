/*
 * Each worker claims the next index from the shared counter, stops once an index reaches
 * itemCount, and processes each claimed index while holding a StorageConstants.SHARED permit.
 */
package unnamed

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withPermit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext

internal suspend fun parallelWorker(
    nextWorkId: AtomicInteger,
    itemCount: Int,
    processItem: suspend (Int) -> Unit
) {
    while (true) {
        coroutineContext.ensureActive()
        val workId = nextWorkId.getAndIncrement()
        if (workId >= itemCount) return
        StorageConstants.SHARED.withPermit { processItem(workId) }
    }
}
