/*
 * Downloads one episode of a drama into the local cache, by one of two paths chosen by the
 * request. For HLS it writes the episode's meta.json and resolves a master playlist to one
 * variant. It then parses and checks the media playlist, and downloads, decrypts and validates
 * each TS segment into a hashed subdirectory, recording each segment's size and SHA-256 in
 * state.json so a later run can skip segments already on disk; it finishes with a local media.m3u8
 * and hls-complete.json. Otherwise it probes the remote file's codecs, checks space, resumes a
 * byte-range download into video.part, verifies its MD5 and codecs, and renames it to video.mp4.
 * Both paths count the files under the store root against a 512 MiB limit and launch progress
 * coroutines on the store's scope as data arrives.
 */
@file:Suppress("UNCHECKED_CAST")

package unnamed

import android.content.Context
import android.os.StatFs
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.RandomAccessFile
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Runs as an extension on the calling scope, whose coroutineContext is used for the remote codec
 * check, while currentCoroutineContext() goes to the fetch, quota and throttle helpers. Failures
 * surface either as Failures.fail followed by return, or through HlsUtils.throwError, require or
 * IOException.
 */
internal suspend fun CoroutineScope.videoDownloadCoroutine(
    request: CacheRequest,
    context: Context,
    dramaInfo: DramaSeries,
    episodeInfo: EpisodeInfo,
    listener: Any?
) {
    val store = DramaStore
    val sid = dramaInfo.id
    val vid = episodeInfo.id
    // The HLS branch requires the series and episode ids to be from the same source and that
    // source to use HLS; otherwise require throws IllegalArgumentException.
    if (request.isHls()) {
        require(PlatformIds.isSameSource(sid, vid) && PlatformIds.usesHls(sid))
        val episodeDir = store.episodeDir(context, sid, vid)
        episodeDir.mkdirs()
        val metaJson = JSONObject()
            .put("sid", sid)
            .put("title", dramaInfo.title)
            .put("cover", dramaInfo.cover)
            .put("vid", vid)
            .put("number", episodeInfo.number)
            .put("episode_title", episodeInfo.title)
            .put("variant", request.variant())
        // The metadata goes to meta.pending first and is then renamed, so a partly written file
        // never sits under the name meta.json.
        val pendingFile = File(episodeDir, "meta.pending")
        pendingFile.writeText(metaJson.toString())
        if (!pendingFile.renameTo(File(episodeDir, "meta.json"))) {
            Failures.fail<Unit>("保存缓存信息失败")
            return
        }
        val jobContext = currentCoroutineContext()
        val usedBytes = Ref.LongRef()
        // Usage is the summed length of every file under the store root; this LongRef is handed to
        // StorageQuota, whose reserve is called before each write below.
        usedBytes.element = store.rootDir(context).walkTopDown().filter { it.isFile }.sumOf { it.length() }
        var playlistUrl = request.url
        val cancelCheck = CallbackSink(3, jobContext)
        val quota = StorageQuota(jobContext, usedBytes, context, 0)
        HlsUtils.checkAllowedDomain(playlistUrl)
        episodeDir.mkdirs()
        val fetch = HlsFetcher(1, cancelCheck)
        var playlistBytes = fetch(playlistUrl, 1048576)
        var lines = HlsUtils.parsePlaylist(playlistBytes) as List<String>

        // A master playlist: switch to the variant with the lowest bandwidth
        if (lines.any { it.startsWith("#EXT-X-STREAM-INF:") }) {
            if (lines.any { it.startsWith("#EXT-X-MEDIA:") || it.startsWith("#EXT-X-SESSION-KEY:") }) {
                HlsUtils.throwError("暂不支持独立音轨短剧")
            }
            // Each variant needs a BANDWIDTH above zero, no AUDIO or SUBTITLES group, and a URI on
            // the very next line. For example, variants of 800000 and 400000 pick the 400000 one,
            // whose URI is resolved against the master URL and fetched in its place.
            val streamIndices = lines.indices.filter { lines[it].startsWith("#EXT-X-STREAM-INF:") }
            val variants = streamIndices.map { index ->
                val attributes = HlsUtils.parseAttributes(lines[index].substringAfter(':')) as Map<String, String>
                if (attributes.containsKey("AUDIO") || attributes.containsKey("SUBTITLES")) {
                    HlsUtils.throwError("短剧清晰度列表异常")
                }
                val uriIndex = index + 1
                if (uriIndex >= lines.size || lines[uriIndex].startsWith('#')) {
                    HlsUtils.throwError("短剧清晰度列表异常")
                }
                val bandwidth = attributes["BANDWIDTH"]?.toLongOrNull() ?: HlsUtils.throwError("短剧清晰度无效") as Nothing
                if (bandwidth <= 0L) HlsUtils.throwError("短剧清晰度无效")
                bandwidth to HlsUtils.resolveSegmentUrl(playlistUrl, lines[uriIndex])
            }
            val lowest = variants.minByOrNull { it.first }
            playlistUrl = lowest?.second ?: HlsUtils.throwError("暂无短剧清晰度") as Nothing
            playlistBytes = fetch(playlistUrl, 1048576)
            lines = HlsUtils.parsePlaylist(playlistBytes) as List<String>
        }

        // Only a finished list is accepted: #EXT-X-ENDLIST must be the last line and must appear
        // exactly once.
        if (lines.lastOrNull() != "#EXT-X-ENDLIST" || lines.count { it == "#EXT-X-ENDLIST" } != 1) {
            HlsUtils.throwError("短剧不是完整点播列表")
        }

        val segments = ArrayList<HlsSegment>()
        var mediaSequence = 0L
        var currentIv: ByteArray? = null
        var currentKeyUrl: String? = null
        var extinf: String? = null
        var discontinuity = false
        // The first parsed line is skipped. The loop carries key, IV, EXTINF and discontinuity
        // state forward, attaches it to the next URI line, then clears the per-segment parts.
        for (line in lines.drop(1)) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> {
                    mediaSequence = line.substringAfter(':').toLongOrNull() ?: HlsUtils.throwError("短剧分片序号无效") as Nothing
                    // The media sequence must be non-negative and must come before any segment,
                    // since derived IVs depend on it.
                    if (mediaSequence < 0L || segments.isNotEmpty()) HlsUtils.throwError("短剧分片序号无效")
                }
                line.startsWith("#EXT-X-KEY:") -> {
                    val attributes = HlsUtils.parseAttributes(line.substringAfter(':')) as Map<String, String>
                    val method = attributes["METHOD"]
                    // METHOD=NONE clears the key for the following segments; a missing METHOD
                    // falls into the else branch and fails the AES-128 test.
                    if (method == "NONE") {
                        currentIv = null
                        currentKeyUrl = null
                    } else {
                        if (method != "AES-128") HlsUtils.throwError("暂不支持此短剧加密方式")
                        val keyFormat = attributes["KEYFORMAT"]
                        if (keyFormat != null && keyFormat != "identity") HlsUtils.throwError("暂不支持此短剧加密方式")
                        val uri = attributes["URI"] ?: HlsUtils.throwError("短剧分片密钥缺失") as Nothing
                        currentKeyUrl = HlsUtils.resolveSegmentUrl(playlistUrl, uri)
                        val iv = attributes["IV"]
                        currentIv = if (iv != null) {
                            // The IV hex is left-padded to 32 digits, so "0x1A" becomes 15 zero
                            // bytes followed by 0x1A.
                            val hex = iv.removePrefix("0x")
                            if (!Regex("[a-fA-F0-9]{1,32}").matches(hex)) HlsUtils.throwError("短剧密钥IV无效")
                            hex.padStart(32, '0').chunked(2).map { it.toInt(16).toByte() }.toByteArray()
                        } else {
                            null
                        }
                    }
                }
                line.startsWith("#EXTINF:") -> {
                    // Each segment needs exactly one EXTINF: a second one before a URI fails here,
                    // and a URI without one fails below. The duration text is kept as written, up
                    // to the comma, for the output playlist.
                    if (extinf != null) HlsUtils.throwError("短剧分片时长无效")
                    val duration = line.substringAfter(':').substringBefore(',')
                    val seconds = duration.toDoubleOrNull()
                    if (seconds == null || !seconds.isFinite() || seconds <= 0.0 || seconds > 3600.0) {
                        HlsUtils.throwError("短剧分片时长无效")
                    }
                    extinf = "#EXTINF:$duration,"
                }
                !line.startsWith('#') -> {
                    // Segments are capped at 4000, and the mediaSequence test keeps segments.size
                    // + mediaSequence from overflowing.
                    if (segments.size >= 4000 || extinf == null || mediaSequence > Long.MAX_VALUE - segments.size) {
                        HlsUtils.throwError("短剧分片数量或时长异常")
                    }
                    // Without an explicit IV the segment's sequence number is used, big-endian
                    val iv = currentIv ?: ByteArray(16).also { bytes ->
                        var sequence = segments.size + mediaSequence
                        // For mediaSequence 5 and the third segment (index 2) the sequence is 7,
                        // so bytes[15] is 7 and bytes 8 to 14 are 0; bytes 0 to 7 are never set
                        // and stay 0.
                        for (i in 15 downTo 8) {
                            bytes[i] = sequence.toByte()
                            sequence = sequence ushr 8
                        }
                    }
                    segments.add(
                        HlsSegment(HlsUtils.resolveSegmentUrl(playlistUrl, line), currentKeyUrl, iv, extinf, discontinuity)
                    )
                    extinf = null
                    discontinuity = false
                }
                line == "#EXT-X-DISCONTINUITY" -> discontinuity = true
                // Any tag not handled above and not in this short list fails the whole download.
                line != "#EXT-X-ENDLIST" &&
                    !line.startsWith("#EXT-X-TARGETDURATION:") &&
                    !line.startsWith("#EXT-X-VERSION:") &&
                    line != "#EXT-X-INDEPENDENT-SEGMENTS" &&
                    !line.startsWith("#EXT-X-PLAYLIST-TYPE:") -> HlsUtils.throwError("暂不支持该短剧播放列表结构")
            }
        }
        // A trailing EXTINF with no URI after it makes the list incomplete.
        if (segments.isEmpty() || extinf != null) HlsUtils.throwError("短剧播放列表不完整")

        // The name hashes the variant URL, a zero byte and the playlist bytes, so a different URL
        // or different playlist content gets a fresh directory and does not reuse older segment
        // state.
        val dirName = "hls_" + HlsUtils.sha256OfBytes(
            playlistUrl.toByteArray(Charsets.UTF_8) + byteArrayOf(0) + playlistBytes
        )
        val hlsDir = File(episodeDir.canonicalFile, dirName)
        // A path whose canonical form differs from its absolute form, such as one passing through
        // a symbolic link, is rejected.
        if (hlsDir.canonicalFile != hlsDir.absoluteFile) HlsUtils.throwError("短剧缓存目录无效")
        hlsDir.mkdirs()
        val stateFile = File(hlsDir, "state.json")
        val state = HlsUtils.readJsonFile(stateFile) ?: JSONObject()
        val files = JSONObject()
        // The output playlist is rebuilt with local relative paths, version 3 and media sequence
        // 0, with the source's TARGETDURATION line copied as is.
        val playlist = StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-PLAYLIST-TYPE:VOD\n")
        val targetDuration = lines.firstOrNull { it.startsWith("#EXT-X-TARGETDURATION:") }
            ?: HlsUtils.throwError("短剧缺少目标时长") as Nothing
        playlist.append(targetDuration)
        playlist.append("\n#EXT-X-MEDIA-SEQUENCE:0\n")
        val keys = HashMap<String, ByteArray>()
        var totalBytes = 0L
        for ((index, segment) in segments.withIndex()) {
            cancelCheck.check()
            val relativePath = dirName + "/" + index.toString().padStart(4, '0') + ".ts"
            val segmentFile = HlsUtils.resolveSegmentFile(episodeDir, relativePath)
            val saved = state.optJSONObject(segmentFile.name)
            // A segment file is reused only if state.json has an entry for it, its length lies
            // between 188 bytes and 16 MiB, and its size and SHA-256 match that entry; anything
            // else is downloaded again.
            val cached = saved != null && segmentFile.isFile &&
                segmentFile.length() in 188L..16777216L &&
                segmentFile.length() == saved.optLong("size") &&
                HlsUtils.sha256OfFile(segmentFile) == saved.optString("sha256")
            if (!cached) {
                var data = fetch(segment.url, 16777216)
                val keyUrl = segment.keyUrl
                if (keyUrl != null) {
                    // Keys are fetched once per key URL and must be exactly 16 bytes; any
                    // decryption exception becomes one failure message.
                    val key = keys[keyUrl] ?: fetch(keyUrl, 16).also {
                        if (it.size != 16) HlsUtils.throwError("短剧密钥长度异常")
                        keys[keyUrl] = it
                    }
                    data = try {
                        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
                        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(segment.iv))
                        cipher.doFinal(data)
                    } catch (e: Exception) {
                        HlsUtils.throwError("短剧分片解密失败") as Nothing
                    }
                }
                // MPEG-TS: whole 188-byte packets, each starting with the 0x47 sync byte
                if (data.size < 188 || data.size % 188 != 0) HlsUtils.throwError("短剧分片不是完整TS视频")
                if ((data.indices step 188).any { (data[it].toInt() and 0xff) != 71 }) {
                    HlsUtils.throwError("短剧分片不是完整TS视频")
                }
                cancelCheck.check()
                // Written as a subtraction so the sum of totalBytes and data.size is never formed;
                // the cap is 512 MiB of segments for this episode.
                if (totalBytes > 536870912L - data.size) HlsUtils.throwError("短剧缓存体积过大")
                // Quota is reserved before each write: the full segment size, then only the growth
                // of state.json, since rewriting it replaces the old file.
                quota.reserve(data.size.toLong())
                HlsUtils.writeFileAtomically(segmentFile, data)
                state.put(
                    segmentFile.name,
                    JSONObject().put("size", segmentFile.length()).put("sha256", HlsUtils.sha256OfBytes(data))
                )
                val stateBytes = state.toString().toByteArray(Charsets.UTF_8)
                quota.reserve(max(0L, stateBytes.size - stateFile.length()))
                // state.json is rewritten after every downloaded segment, so an interrupted run
                // keeps the record of every segment finished so far.
                HlsUtils.writeFileAtomically(stateFile, stateBytes)
            }
            // Reused and new segments both count toward totalBytes, which is also the value passed
            // to the progress coroutine.
            totalBytes += segmentFile.length()
            if (totalBytes > 536870912L) HlsUtils.throwError("短剧缓存体积过大")
            files.put(
                relativePath,
                JSONObject().put("size", segmentFile.length())
                    .put("sha256", state.getJSONObject(segmentFile.name).getString("sha256"))
            )
            if (segment.discontinuity) {
                playlist.append("#EXT-X-DISCONTINUITY\n")
            }
            playlist.append(segment.extinf)
            playlist.append('\n')
            playlist.append(relativePath)
            playlist.append('\n')
            store.scope.launch(EmptyCoroutineContext, CoroutineStart.DEFAULT, HlsProgressCoroutine(episodeInfo, totalBytes))
        }
        // The key bytes held in the map are zeroed once the loop has finished.
        for (key in keys.values) {
            key.fill(0)
        }
        cancelCheck.check()
        val playlistData = playlist.append("#EXT-X-ENDLIST\n").toString().toByteArray(Charsets.UTF_8)
        quota.reserve(max(0L, playlistData.size - File(episodeDir, "media.m3u8").length()))
        HlsUtils.writeFileAtomically(File(episodeDir, "media.m3u8"), playlistData)
        val completeData = JSONObject().put("playlist_sha256", HlsUtils.sha256OfBytes(playlistData))
            .put("files", files).toString().toByteArray(Charsets.UTF_8)
        quota.reserve(max(0L, completeData.size - File(episodeDir, "hls-complete.json").length()))
        // hls-complete.json, holding the playlist hash and each segment's size and hash, is
        // written only after every segment and media.m3u8 are on disk.
        HlsUtils.writeFileAtomically(File(episodeDir, "hls-complete.json"), completeData)
        return
    }

    // The remote file is probed and its codecs verified before any download; the probe is closed
    // and the source marked closed even when verification throws.
    val remoteSource = CachedVideoSource(request, null)
    try {
        val probe = DataRef(remoteSource, SourceFactory.probe(remoteSource), request.size)
        val scopeContext = this.coroutineContext
        try {
            CodecSupport.verify(probe, CallbackSink(4, scopeContext))
        } finally {
            probe.close()
        }
    } finally {
        remoteSource.closed = true
    }

    val videoDir = store.episodeDir(context, sid, vid)
    videoDir.mkdirs()
    val videoStreamFile = File(videoDir, "video.part")
    val totalSize = request.size
    // A partial file longer than the expected size cannot be resumed.
    if (videoStreamFile.length() > totalSize) {
        Failures.fail<Unit>("缓存文件异常，请移至回收站后重试")
        return
    }
    val usedSize = store.rootDir(context).walkTopDown().filter { it.isFile }.sumOf { it.length() }
    // Only bytes still to fetch count against the limit. For example, with 400 MiB in use and 150
    // MiB remaining, 400 exceeds 512 − 150 = 362 and the download stops.
    val remaining = totalSize - videoStreamFile.length()
    // 512 MiB cache limit, 128 MiB of free space kept in reserve
    if (usedSize > 536870912L - remaining ||
        StatFs(store.rootDir(context).path).availableBytes < remaining + 134217728L
    ) {
        Failures.fail<Unit>("短剧空间不足，请先管理缓存与回收站")
        return
    }
    val metaJson = JSONObject()
        .put("sid", sid)
        .put("title", dramaInfo.title)
        .put("cover", dramaInfo.cover)
        .put("vid", vid)
        .put("number", episodeInfo.number)
        .put("episode_title", episodeInfo.title)
        .put("variant", request.variant())
    val pendingFile = File(videoDir, "meta.pending")
    pendingFile.writeText(metaJson.toString())
    if (!pendingFile.renameTo(File(videoDir, "meta.json"))) {
        Failures.fail<Unit>("保存缓存信息失败")
        return
    }
    val jobContext = currentCoroutineContext()
    val retryManager = RetryingSegmentFetcher(
        request,
        DramaListener(jobContext, listener, dramaInfo, episodeInfo, 0),
        ErrorHandler()
    )
    val md5 = request.md5
    val throttler = Throttler(1, jobContext, context)

    // The size must be between 1 byte and 512 MiB and the MD5 must be 32 hex digits, otherwise
    // require throws.
    require(totalSize in 1L..536870912L && Regex("[a-fA-F0-9]{32}").matches(md5))
    if (videoStreamFile.length() > totalSize) {
        Failures.fail<Unit>("缓存长度异常")
        return
    }
    // Writing starts at the file's current length, so an earlier partial download is resumed; the
    // MD5 pass below covers the bytes already there.
    RandomAccessFile(videoStreamFile, "rw").use { file ->
        var start = file.length()
        file.seek(start)
        while (start < totalSize) {
            throttler.throttle()
            // Ranges of at most 128 KiB
            val end = min(totalSize - 1L, start + 131071L)
            // The end is inclusive: a 300000-byte file is fetched as 0–131071, 131072–262143 and
            // 262144–299999, the last returning 37856 bytes. A chunk of any other length aborts
            // with IOException.
            val chunk = retryManager.fetchBytes(start, end, CallbackSink(1, jobContext))
            if (chunk.size.toLong() != end - start + 1L) {
                throw IOException("范围字节数不匹配")
            }
            throttler.throttle()
            file.write(chunk)
            start += chunk.size.toLong()
            store.scope.launch(
                EmptyCoroutineContext,
                CoroutineStart.DEFAULT,
                RangeProgressCoroutine(episodeInfo, start, request)
            )
        }
        // The descriptor is synced so the written data reaches storage before the file is hashed.
        file.fd.sync()
    }
    val digest = MessageDigest.getInstance("MD5")
    FileInputStream(videoStreamFile).use { stream ->
        val buffer = ByteArray(65536)
        while (true) {
            throttler.throttle()
            val read = stream.read(buffer)
            if (read < 0) {
                break
            }
            digest.update(buffer, 0, read)
        }
    }
    // The digest is formatted as lowercase hex and compared with the lowercased expected value, so
    // the case of request.md5 does not matter.
    val actual = digest.digest().joinToString("") { "%02x".format(it) }
    if (actual != md5.lowercase()) {
        Failures.fail<Unit>("视频校验失败，请移至回收站后重试")
        return
    }
    jobContext.ensureActive()
    // The finished file is probed again from local storage before it is accepted.
    LocalVideoSource(videoStreamFile).use { localSource ->
        val probe = DataRef(localSource, SourceFactory.probe(localSource), request.size)
        try {
            CodecSupport.verify(probe, CallbackSink(2, jobContext))
        } finally {
            probe.close()
        }
    }
    // video.part becomes video.mp4 only after both the MD5 and codec checks pass; if the rename
    // fails, the part file stays in place.
    if (!videoStreamFile.renameTo(File(videoDir, "video.mp4"))) {
        Failures.fail<Unit>("视频入库失败")
        return
    }
}
