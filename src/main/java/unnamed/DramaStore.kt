package unnamed

import android.content.Context
import java.io.File
import org.json.JSONObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

object DramaStore {
    @JvmField val scope = CoroutineScope(ExceptionHandler() + Dispatchers.Main.immediate)

    @JvmField var downloadJob: Job? = null
    @JvmField val progressState = MediaBridge(DownloadProgress())
    @JvmField val pauseCount = MediaBridge(0 as Any)

    /**
     * Called on every access, so the directory is recreated if it was deleted.
     */
    @JvmStatic fun rootDir(context: Context): File = File(context.noBackupFilesDir, "shortdrama").apply { mkdirs() }

    fun episodeDir(context: Context, sid: String, vid: String): File {
        // A mismatched sid and vid throws instead of returning a path.
        require(PlatformIds.isSameSource(sid, vid))
        return File(rootDir(context), "${sid}_$vid")
    }

    fun listDramas(context: Context): List<CacheFile> = rootDir(context)
        .listFiles().orEmpty()
        .filter { it.isDirectory && !it.name.startsWith(".") }
        .mapNotNull { readEpisode(context, it) }
        .sortedWith(DramaComparator())

    /**
     * Any failed require, JSON error or parse error yields null, so listDramas skips that folder.
     */
    fun readEpisode(context: Context, dir: File): CacheFile? = runCatching {
        val meta = File(dir, "meta.json")
        // Rejects a missing, empty or larger-than-32768-byte meta file before parsing.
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
        // The folder must sit exactly where episodeDir would put this sid and vid. A renamed
        // folder, or one whose meta names another episode, is dropped.
        require(dir == episodeDir(context, drama.id, episode.id))
        val variantObj = json.getJSONObject("variant")
        val variant = CacheRequest.parseVariant(variantObj)
        require(variant.isHls == PlatformIds.usesHls(drama.id))
        if (variant.isHls) {
            val ok = HlsUtils.isCacheComplete(dir)
            val size = dir.walkTopDown().filter(File::isFile).sumOf(File::length)
            CacheFile(drama, episode, variant, dir, ok, size)
        } else {
            val file = File(dir, "video.mp4")
            val temp = File(dir, "video.part")
            // Complete only when the MP4 length equals variant.size. Otherwise the size shows
            // partial progress from video.part.
            val ok = file.isFile && file.length() == variant.size
            val size = if (file.isFile) file.length() else temp.length()
            CacheFile(drama, episode, variant, dir, ok, size)
        }
    }.getOrNull()

    suspend fun deleteDownload(context: Context, item: CacheFile) {
        val job = downloadJob
        // Deletion is refused while a download job is still incomplete.
        if (job != null && !job.isCompleted) {
            ErrorReporter.fail<Unit>("请先暂停下载")
            return
        }
        withContext(Dispatchers.IO) {
            item.dir.deleteRecursively()
            MediaUtils.clearDiskCache(context)
        }
        // Only reached after a deletion that was not refused.
        pauseCount.setValueAndNotify((pauseCount.secondary as Int) + 1)
    }
}
