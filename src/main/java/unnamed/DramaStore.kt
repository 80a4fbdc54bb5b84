/*
 * Manages offline episodes kept under noBackupFilesDir/shortdrama, with one folder per episode
 * that holds meta.json and either an MP4 or HLS files. listDramas rebuilds CacheFile entries from
 * those folders. startDownload and deleteDownload share downloadJob, so a delete is refused while
 * a job is still running. Progress and deletions reach observers through two MediaBridge values.
 */
package unnamed

import android.content.Context
import java.io.File
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import io.flutter.plugin.common.MethodCall
import java.util.concurrent.CancellationException

object DramaStore {
    /**
     * This scope runs on the main dispatcher, and the download body switches to IO.
     */
    @JvmField val scope = CoroutineScope(ExceptionHandler() + Dispatchers.Main.immediate)

    @JvmField var downloadJob: Job? = null
    @JvmField val progressState = MediaBridge(DownloadProgress())
    /**
     * This holds an Int stored as Any, and deleteDownload raises it by one after each deletion so
     * observers see a change.
     */
    @JvmField val pauseCount = MediaBridge(0 as Any)

    /**
     * mkdirs runs on every call, so the root folder exists before any listing or write.
     */
    @JvmStatic fun rootDir(context: Context): File = File(context.noBackupFilesDir, "shortdrama").apply { mkdirs() }

    fun episodeDir(context: Context, sid: String, vid: String): File {
        // The folder is named "sid_vid", for example "a_b", and require throws unless PlatformIds
        // accepts the pair.
        require(PlatformIds.isSameSource(sid, vid))
        return File(rootDir(context), "${sid}_$vid")
    }

    fun listDramas(context: Context): List<CacheFile> = rootDir(context)
        .listFiles().orEmpty()
        .filter { it.isDirectory && !it.name.startsWith(".") }
        .mapNotNull { readEpisode(context, it) }
        .sortedWith(DramaComparator())

    /**
     * Any failed check or parse becomes null, so listDramas skips a broken folder instead of
     * failing the whole list.
     */
    fun readEpisode(context: Context, dir: File): CacheFile? = runCatching {
        val meta = File(dir, "meta.json")
        // A missing meta.json has length 0 and is rejected here, as is one larger than 32768
        // bytes.
        require(meta.length() in 1..32768L)
        val json = JSONObject(meta.readText())
        val drama = DramaSeries(
            json.getString("sid"),
            json.getString("title"),
            json.optString("cover"),
            "",
            0,
        )
        val episode = EpisodeInfo(json.getString("vid"), json.getInt("number"), json.optString("episode_title"), 0, true)
        // The folder must be exactly the one that episodeDir builds from the stored ids, so a
        // renamed folder is rejected.
        require(dir == episodeDir(context, drama.id, episode.id))
        val variantObj = json.getJSONObject("variant")
        val variant = CacheRequest.parseVariant(variantObj)
        // The stored variant type must agree with what PlatformIds reports for the source.
        require(variant.isHls == PlatformIds.usesHls(drama.id))
        if (variant.isHls) {
            val ok = HlsUtils.isCacheComplete(dir)
            // The HLS size is the sum of every file under the folder, segments included.
            val size = dir.walkTopDown().filter(File::isFile).sumOf(File::length)
            CacheFile(drama, episode, variant, dir, ok, size)
        } else {
            val file = File(dir, "video.mp4")
            val temp = File(dir, "video.part")
            // An MP4 counts as complete only when video.mp4 is exactly variant.size bytes; before
            // that, the size comes from video.part.
            val ok = file.isFile && file.length() == variant.size
            val size = if (file.isFile) file.length() else temp.length()
            CacheFile(drama, episode, variant, dir, ok, size)
        }
    }.getOrNull()

    suspend fun deleteDownload(context: Context, item: CacheFile) {
        val job = downloadJob
        // The delete is refused while a job exists that has not completed.
        if (job != null && !job.isCompleted) {
            Failures.fail<Unit>("请先暂停下载")
            return
        }
        withContext(Dispatchers.IO) {
            item.dir.deleteRecursively()
            MediaUtils.clearDiskCache(context)
        }
        pauseCount.setValueAndNotify((pauseCount.secondary as Int) + 1)
    }

    /**
     * Starts the offline download of one episode (call: sid, vid, title, cover, number,
     * episodeTitle) as downloadJob: the first variant this device can play is stored by
     * videoDownloadCoroutine. One download runs at a time; a failure is shown in progressState.
     */
    @Suppress("UNCHECKED_CAST")
    suspend fun startDownload(appContext: Context?, call: MethodCall?): Any? {
        val job = downloadJob
        if (job != null && !job.isCompleted) {
            Failures.fail<Unit>("请先暂停下载")
        }
        val context = appContext!!
        val sid = call!!.argument<String>("sid") ?: ""
        val vid = call.argument<String>("vid") ?: ""
        val drama = DramaSeries(sid, call.argument<String>("title") ?: "", call.argument<String>("cover") ?: "", "", 0)
        val episode = EpisodeInfo(vid, call.argument<Number>("number")?.toInt() ?: 0, call.argument<String>("episodeTitle") ?: "", 0, true)
        val variants = withContext(Dispatchers.IO) { ShortDramaApi.fetchVariants(sid, vid) as List<CacheRequest> }
        // The first HLS variant is taken, or the first MP4 variant that CodecSupport accepts.
        val variant = variants.firstOrNull { it.isHls || CodecSupport.isSupported(it) }
            ?: return Failures.fail<Unit>("设备没有支持该集的系统解码器")
        // LAZY start lets downloadJob and the first progress value be set before the body runs.
        val download = scope.launch(Dispatchers.IO, CoroutineStart.LAZY) {
            try {
                videoDownloadCoroutine(variant, context, drama, episode, null)
            } catch (error: Exception) {
                // Cancellation is rethrown so a pause is not reported as an error, and other
                // errors become a zero-byte progress entry with a message.
                if (error is CancellationException) throw error
                val message = error.message ?: "短剧网络连接失败，请重试"
                withContext(Dispatchers.Main) {
                    progressState.setValueAndNotify(DownloadProgress(vid, 0L, variant.size, message))
                }
            }
        }
        downloadJob = download
        progressState.setValueAndNotify(DownloadProgress(vid, 0L, variant.size, ""))
        // The last status Dart receives says the job is no longer running.
        download.invokeOnCompletion { scope.launch { progressState.setValueAndNotify(progressState.secondary) } }
        download.start()
        return null
    }
}
