/*
 * Runs a cache download task on up to four IO coroutines that share one AtomicInteger counter, and
 * suspends until all of them finish.
 */
package unnamed

import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

class ParallelTaskRunner(private val limit: Int, private val dramaId: String, private val task: CacheDownloadTask) {
    suspend fun CoroutineScope.runParallel() {
        require(limit >= 0)
        val counter = AtomicInteger(0)
        // 最多 4 个并行工作协程，共享同一个计数器
        val workers = List(minOf(4, limit)) {
            async(Dispatchers.IO) {
                runWorker(counter, limit, task)
            }
        }
        workers.awaitAll()
    }
}
