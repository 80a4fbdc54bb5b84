/*
 * Downloads one image from a JSON list into the cache directory and reports progress. An existing
 * non-empty file that passes the image check is reused. Otherwise up to three attempts run, each
 * holding a shared permit. Every call counts the item as completed, counts a success only when a
 * valid file exists, and posts a progress task to the main handler.
 */
package unnamed

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.delay
import org.json.JSONArray

class CacheDownloadTask(
    private val items: JSONArray,
    private val cacheDir: File,
    private val fetcher: Downloader,
    private val successCount: AtomicInteger,
    private val completedCount: AtomicInteger,
    private val baseUrl: String,
    private val referer: String,
    private val groupId: String,
    private val index: Int,
) {
    suspend fun run(itemIndex: Int) {
        val item = items.getJSONObject(itemIndex)
        val url = item.getString("url")
        // Pads the index to five digits: item 42 becomes "00042." followed by the extension
        // derived from the URL.
        val filename = "${itemIndex.toString().padStart(5, '0')}.${Downloader.imageExtension(url)}"
        val file = File(cacheDir, filename)
        val pageResult = DownloadResult()
        FileRegistry.track(file)
        pageResult.cached = file.isFile && file.length() > 0L && fetcher.isValidImage(file)
        if (!pageResult.cached) {
            val headers = Downloader.jsonToMap(item.optJSONObject("headers")?.toString() ?: "")
            var retry = 0
            while (retry < 3 && !pageResult.cached) {
                try {
                    // Downloads share a limited number of permits.
                    val permits = Downloader.downloadPermits
                    permits.acquire()
                    try {
                        fetcher.downloadImage(baseUrl, referer, url, headers, file, true, true)
                    } finally {
                        permits.release()
                    }
                    pageResult.cached = fetcher.isValidImage(file)
                } catch (e: CancellationException) {
                    // Rethrown so that coroutine cancellation ends the loop instead of counting as
                    // a failed attempt.
                    throw e
                } catch (e: Throwable) {
                    // Waits 250 ms after the first failure and 500 ms after the second. The third
                    // failure ends the loop without waiting.
                    if (retry < 2) delay(250L * (retry + 1))
                }
                retry++
            }
        }
        if (pageResult.cached) successCount.incrementAndGet()
        val done = completedCount.incrementAndGet()
        fetcher.mainHandler.post(ProgressTask(fetcher, groupId, done, index))
    }
}
