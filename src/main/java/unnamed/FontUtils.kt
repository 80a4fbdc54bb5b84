/*
 * Groups unrelated static helpers in the companion of an abstract class, exposed to Java through
 * JvmStatic and JvmField. The font import path has two steps: resolveFontImportDir checks or
 * creates a fixed three-level folder under an app directory, and importFont streams a TTF file
 * into a given folder through a temporary file. Both steps use isSymlink and validateTtfHeader.
 * Other groups are a boot counter posted as JSON over HttpURLConnection, a size- and space-limited
 * stream copy, a CBZ index reader, book-id extraction from API URLs, ASCII case helpers,
 * jsoup-style argument checks, and MediaFormat and coroutine helpers.
 */
package unnamed

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.util.Log
import androidx.media3.common.ParserException
import androidx.media3.exoplayer.trackselection.BaseTrackSelection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONException
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.json.JSONObject
import org.jsoup.helper.ValidationException
import org.jsoup.nodes.Node
import org.jsoup.nodes.NodeIterator
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.StringReader
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Locale
import java.util.Spliterator
import java.util.Spliterators
import java.util.UUID
import java.util.concurrent.Executor
import java.util.regex.Pattern
import java.util.stream.Stream
import java.util.stream.StreamSupport
import java.util.zip.ZipFile
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlin.coroutines.resume

abstract class FontUtils {

    abstract fun resolve(key: String, trackerType: List<Any>): List<Any>

    companion object {
        // Motion photo flag names; the Camera and GCamera prefixes each appear with both the
        // MotionPhoto and the MicroVideo spelling.
        @JvmField
        val MOTION_PHOTO_TAGS = arrayOf(
            "Camera:MotionPhoto",
            "GCamera:MotionPhoto",
            "Camera:MicroVideo",
            "GCamera:MicroVideo",
        )

        // Presentation-timestamp names, built from the same four prefix and spelling pairs as
        // MOTION_PHOTO_TAGS.
        @JvmField
        val MOTION_PHOTO_TIMESTAMP_TAGS = arrayOf(
            "Camera:MotionPhotoPresentationTimestampUs",
            "GCamera:MotionPhotoPresentationTimestampUs",
            "Camera:MicroVideoPresentationTimestampUs",
            "GCamera:MicroVideoPresentationTimestampUs",
        )

        // Only the MicroVideo spelling has an offset name here, under both prefixes.
        @JvmField
        val MICRO_VIDEO_OFFSET_TAGS = arrayOf("Camera:MicroVideoOffset", "GCamera:MicroVideoOffset")

        @JvmStatic
        @Throws(IOException::class, JSONException::class)
        fun reportBoot(context: Context) {
            // The counter is saved before any network work, so a failed or skipped send leaves the
            // boots pending for the next call.
            val h2prefs = context.getSharedPreferences("boot_report", Context.MODE_PRIVATE)
            // Increments the stored count and clamps it to 1..100000. A stored 0 becomes 1, and a
            // stored 100000 stays at 100000.
            val h2bucket = (h2prefs.getInt("pending_count", 0) + 1).coerceIn(1, 100000)
            h2prefs.edit().putInt("pending_count", h2bucket).apply()

            // If the machine id lookup throws or gives null, the method returns with the count
            // already stored, so it keeps growing until a report succeeds.
            val h2uid = runCatching { VipManager.getMachineId(context) }.getOrNull() ?: return
            val h2body = JSONObject()
                .put("deviceId", h2uid)
                .put("appVersion", runCatching {
                    val h2info = context.packageManager.getPackageInfo(context.packageName, 0)
                    // longVersionCode exists from API 28. Older releases fall back to the
                    // deprecated int versionCode, and any failure sends "0".
                    if (Build.VERSION.SDK_INT >= 28) {
                        h2info.longVersionCode
                    } else {
                        @Suppress("DEPRECATION")
                        h2info.versionCode.toLong()
                    }
                }.getOrDefault(0L).toString())
                .put("bootCount", h2bucket)
                .toString()
                .toByteArray()

            val h2endpoint = SignedDomainResolver.originFor("vip") + "/api/boot.php"
            val h2conn = URL(h2endpoint).openConnection() as HttpURLConnection
            try {
                h2conn.connectTimeout = 10000
                h2conn.readTimeout = 15000
                // Redirects are not followed, so a 3xx answer falls outside 200..299 and ends the
                // call without a retry elsewhere.
                h2conn.instanceFollowRedirects = false
                h2conn.requestMethod = "POST"
                h2conn.doOutput = true
                h2conn.setRequestProperty("Content-Type", "application/json")
                // Declares the exact body length before the stream is opened, so the request
                // carries a fixed Content-Length instead of chunked encoding.
                h2conn.setFixedLengthStreamingMode(h2body.size)
                h2conn.outputStream.use { it.write(h2body) }
                // A non-2xx status returns without changing the count; the finally block still
                // disconnects.
                if (h2conn.responseCode !in 200..299) return
                val h2text = h2conn.inputStream.use {
                    val data = it.readBytes().toList().toByteArray()
                    String(data)
                }
                // Subtracts only the number that was sent instead of zeroing the counter, so boots
                // counted by another call in the meantime stay pending. For example, sending 3
                // while the store has grown to 4 leaves 1.
                if (JSONObject(h2text).optBoolean("success")) {
                    h2prefs.edit()
                        .putInt("pending_count", (h2prefs.getInt("pending_count", h2bucket) - h2bucket).coerceAtLeast(0))
                        .putLong("last_report_time", System.currentTimeMillis())
                        .apply()
                }
            } finally {
                h2conn.disconnect()
            }
        }

        // Checks the first four bytes of a font file for a plain TrueType header.
        @JvmStatic
        fun validateTtfHeader(prefix: ByteArray) {
            // With fewer than four bytes there is no header to test. The return covers the case
            // where Failures.argument returns normally.
            if (prefix.size < 4) {
                Failures.argument<Unit>("字体文件不完整，请重新选择；原文件保留")
                return
            }
            // Packs the four bytes big-endian; each byte is masked before the shift, so bytes 00
            // 01 00 00 give 0x00010000.
            val prefix = ((prefix[0].toInt() and 0xff shl 24) or
                (prefix[1].toInt() and 0xff shl 16) or
                (prefix[2].toInt() and 0xff shl 8) or
                (prefix[3].toInt() and 0xff))
            // Only 0x00010000 passes silently. The three recognized container tags get messages
            // naming OTF, TTC or WOFF, and any other value gets the generic invalid-TTF message.
            when (prefix) {
                0x00010000 -> Unit
                0x4F54544F -> Failures.argument<Unit>("不支持 OTF（CFF）字体，请先转换为 TTF")
                0x74746366 -> Failures.argument<Unit>("不支持 TTC 字体集合，请导入单个 TTF")
                0x774F4632, 0x774F4646 -> Failures.argument<Unit>("不支持 WOFF 字体，请先转换为 TTF")
                else -> Failures.argument<Unit>("不是有效的 TTF 字体，请重新选择")
            }
        }

        @JvmStatic
        fun isSameFormat(o1: CacheRequest, o2: CacheRequest): Boolean {
            // The two names (format and codec) are compared case-insensitively, and the size,
            // MD5 and dimensions must match exactly; the URLs of a refreshed variant may differ.
            return o1.format.equals(o2.format, ignoreCase = true)
                && o1.width == o2.width
                && o1.codec.equals(o2.codec, ignoreCase = true)
                && o1.height == o2.height
                && o1.size == o2.size
                && o1.md5 == o2.md5
        }

        @JvmStatic
        fun setCsdBuffers(format: MediaFormat, csdBuffers: List<ByteArray>) {
            // Keys are csd-0, csd-1 and so on, in list order. ByteBuffer.wrap shares each array
            // with the format instead of copying it.
            for (i in csdBuffers.indices) {
                format.setByteBuffer("csd-$i", ByteBuffer.wrap(csdBuffers[i]))
            }
        }

        // Nodes are produced lazily as the stream is consumed. The size is unknown up front, so
        // the spliterator reports none.
        @JvmStatic
        fun streamOf(source: Node, elementType: Class<out Node>): Stream<Any> {
            // The stream is sequential. The DISTINCT, ORDERED and NONNULL flags are promises that
            // NodeIterator must keep, because stream operations may rely on them.
            return StreamSupport.stream(
                Spliterators.spliteratorUnknownSize(
                    NodeIterator(source, elementType),
                    Spliterator.DISTINCT or Spliterator.ORDERED or Spliterator.NONNULL,
                ),
                false,
            )
        }

        @JvmStatic
        fun toLowerAscii(s: String): String {
            val length = s.length
            var i = 0
            // Scans for the first uppercase ASCII letter; a string with none is returned as the
            // same instance, with no allocation.
            while (i < length) {
                if (s[i] in 'A'..'Z') {
                    val chars = s.toCharArray()
                    while (i < length) {
                        val c = chars[i]
                        // Flipping bit 0x20 maps 'A' (0x41) to 'a' (0x61). Characters outside A–Z,
                        // including non-ASCII ones, are left as they are.
                        if (c in 'A'..'Z') chars[i] = (c.code xor 0x20).toChar()
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return s
        }

        @JvmStatic
        fun toUpperAscii(s: String): String {
            val length = s.length
            var i = 0
            while (i < length) {
                // Mirrors toLowerAscii: the copy starts only at the first lowercase ASCII letter,
                // and xor 0x20 turns 'a' into 'A'.
                if (s[i] in 'a'..'z') {
                    val chars = s.toCharArray()
                    while (i < length) {
                        val c = chars[i]
                        if (c in 'a'..'z') chars[i] = (c.code xor 0x20).toChar()
                        i++
                    }
                    return String(chars)
                }
                i++
            }
            return s
        }

        @JvmStatic
        fun appendElement(sb: StringBuilder, obj: Any?, transform: ((Any?) -> CharSequence)?) {
            // A supplied transform takes priority over every type check. A null obj is appended
            // through the CharSequence overload, which StringBuilder writes as "null".
            if (transform != null) {
                sb.append(transform(obj))
            } else if (obj == null || obj is CharSequence) {
                sb.append(obj as CharSequence?)
            } else if (obj is Char) {
                sb.append(obj)
            } else {
                sb.append(obj.toString() as CharSequence)
            }
        }

        @JvmStatic
        suspend fun awaitClose(scope: ProducerScope<*>, block: () -> Unit) {
            // The producer coroutine is itself the Job in its context, so this identity check
            // rejects calls from any other coroutine with an IllegalStateException.
            check(coroutineContext[Job] === scope) { "awaitClose() can only be invoked from the producer context" }
            try {
                // Suspends until the channel is closed. If the coroutine is cancelled instead, the
                // suspension throws, and the finally block still runs block.
                suspendCancellableCoroutine<Unit> { cont ->
                    scope.invokeOnClose { cont.resume(Unit) }
                }
            } finally {
                block()
            }
        }

        @JvmStatic
        @Throws(ParserException::class)
        fun checkContainerInput(message: String, expression: Boolean) {
            if (!expression) {
                // Builds a malformed-container ParserException with no cause attached.
                throw ParserException.createForMalformedContainer(message, null)
            }
        }

        @JvmStatic
        fun copyLimitedStream(
            file: File,
            expectedSize: Long,
            maxSize: Long,
            source: Function0<*>,
            usableSpace: Function0<*>,
            checkCancelled: Function0<*>,
        ): Long {
            try {
                // Needs free space of at least expectedSize plus 64 MiB, with a negative size
                // counted as 0. For a 10 MiB file, 74 MiB must be free.
                if ((usableSpace.invoke() as Number).toLong() < Math.max(0L, expectedSize) + 67108864L) {
                    throw IllegalArgumentException("存储空间不足，需保留至少64MB可用空间")
                }
                val input = source.invoke() as InputStream?
                    ?: throw IllegalArgumentException("文件URI已失效，请重新选择；原文件保留")
                val copied = input.use { stream ->
                    FileOutputStream(file).use { output ->
                        val buffer = ByteArray(65536)
                        var total = 0L
                        while (true) {
                            // checkCancelled runs before every read, so a cancellation it signals
                            // can stop the copy between 64 KiB chunks.
                            checkCancelled.invoke()
                            val read = stream.read(buffer)
                            if (read < 0) {
                                break
                            }
                            val chunk = read.toLong()
                            total += chunk
                            // The running total is tested before the chunk is written, so the
                            // over-limit chunk never reaches the file.
                            if (total > maxSize) {
                                throw IllegalArgumentException("文件超过导入大小上限")
                            }
                            // Free space is checked again for every chunk: it must stay at least
                            // the chunk size plus 64 MiB while the file grows.
                            if ((usableSpace.invoke() as Number).toLong() < chunk + 67108864L) {
                                throw IllegalArgumentException("存储空间不足，需保留至少64MB可用空间")
                            }
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                        checkCancelled.invoke()
                        total
                    }
                }
                // An empty copy always fails. A negative expectedSize means the size is unknown,
                // and then any positive count is accepted.
                if (copied <= 0L || (expectedSize >= 0L && copied != expectedSize)) {
                    throw IllegalArgumentException("文件复制不完整，请重新选择；原文件保留")
                }
                return copied
            } catch (e: IllegalArgumentException) {
                throw e
            } catch (e: Exception) {
                Failures.argument<Unit>("文件URI已失效或读取授权被撤销，请重新选择；原文件保留")
                return 0L
            }
        }

        @JvmStatic
        @Throws(ErrnoException::class, IOException::class)
        fun importFont(
            dir: File,
            fileName: String,
            expectedSize: Long,
            openStream: Function0<*>,
            checkSource: Function0<*>,
            checkCancelled: Function0<*>,
        ): Map<String, Any>? {
            // Checks for cancellation before any file system work starts.
            checkCancelled.invoke()
            // The import folder must be a real directory, not a link.
            if (!(dir.isDirectory && !isSymlink(dir))) {
                Failures.argument<Unit>("字体导入目录已失效，请重试")
                return null
            }
            // A canonical path equal to the given path rules out relative paths, dot segments and
            // links anywhere along the path.
            if (dir.canonicalPath != dir.path) {
                Failures.argument<Unit>("字体导入目录异常")
                return null
            }
            if (!dir.canWrite()) {
                Failures.argument<Unit>("字体导入目录不可写")
                return null
            }
            // Unsafe characters matched by FILE_NAME_UNSAFE become underscores before cleanName
            // runs. An empty result falls back to font.ttf.
            val cleaned = TextUtils2.cleanName(FontImportState.FILE_NAME_UNSAFE.replace(fileName, "_"))
            val name = cleaned.ifEmpty { "font.ttf" }
            val lowerName = name.lowercase(Locale.ROOT)
            // The extension test uses Locale.ROOT lowercasing, so FONT.TTF is accepted.
            if (!lowerName.endsWith(".ttf")) {
                Failures.argument<Unit>("仅支持 TTF 字体文件")
                return null
            }
            // Zero is rejected up front. A negative expectedSize means unknown and passes these
            // size checks.
            if (expectedSize == 0L) {
                Failures.argument<Unit>("字体文件为空")
                return null
            }
            // 20971520 bytes is 20 MiB, the same cap that is enforced on the running total during
            // the copy.
            if (expectedSize > 20971520L) {
                Failures.argument<Unit>("字体超过20MB上限")
                return null
            }
            // Requires the expected size plus 16 MiB of free space, with an unknown size counted
            // as 0.
            if (dir.usableSpace < Math.max(0L, expectedSize) + 16777216L) {
                Failures.argument<Unit>("存储空间不足，导入字体需保留至少16MB可用空间")
                return null
            }
            // The random UUID prefix keeps concurrent imports of the same name apart.
            // createNewFile later refuses a name that already exists.
            val tempFile = File(dir, "f_" + UUID.randomUUID() + "_" + name)
            try {
                // The source is checked both before opening and after copying (see below), so a
                // source that changes during the copy is caught.
                checkSource.invoke()
                val input = openStream.invoke() as InputStream?
                    ?: throw IllegalArgumentException("文件URI已失效，请重新选择；原文件保留")
                val copied = input.use { stream ->
                    val header = ByteArray(4)
                    var headerRead = 0
                    // read may return fewer bytes than asked for, so it loops until four bytes
                    // arrive or the stream ends.
                    while (headerRead < 4) {
                        checkCancelled.invoke()
                        val read = stream.read(header, headerRead, 4 - headerRead)
                        if (read <= 0) {
                            break
                        }
                        headerRead += read
                    }
                    if (headerRead != 4) {
                        throw IllegalArgumentException("字体文件不完整，请重新选择；原文件保留")
                    }
                    // The header is validated before the temp file is created, so a non-TTF source
                    // never leaves a file behind.
                    validateTtfHeader(header)
                    if (!tempFile.createNewFile()) {
                        throw IllegalArgumentException("字体暂存已存在，请重试")
                    }
                    FileOutputStream(tempFile).use { output ->
                        output.write(header, 0, 4)
                        val buffer = ByteArray(65536)
                        // The count starts at 4 because the header bytes were already written, so
                        // the 20 MiB limit covers the whole file.
                        var total = 4L
                        while (true) {
                            checkCancelled.invoke()
                            val read = stream.read(buffer)
                            if (read < 0) {
                                break
                            }
                            val chunk = read.toLong()
                            total += chunk
                            if (total > 20971520L) {
                                throw IllegalArgumentException("字体超过20MB上限")
                            }
                            // The per-chunk space rule keeps at least 16 MiB free beyond each
                            // chunk written.
                            if (dir.usableSpace < chunk + 16777216L) {
                                throw IllegalArgumentException("存储空间不足，导入字体需保留至少16MB可用空间")
                            }
                            output.write(buffer, 0, read)
                        }
                        output.flush()
                        total
                    }
                }
                checkSource.invoke()
                if (copied <= 0L || (expectedSize >= 0L && copied != expectedSize)) {
                    throw IllegalArgumentException("字体复制不完整，请重新选择；原文件保留")
                }
                // Compares the length on disk with the byte count, so a short write fails here.
                if (tempFile.length() != copied) {
                    throw IllegalArgumentException("字体暂存不完整，请重新选择；原文件保留")
                }
                // Re-read the stored header to make sure the copy is still a TTF file.
                val storedHeader = ByteArray(4)
                var storedRead = 0
                FileInputStream(tempFile).use {
                    while (storedRead < 4) {
                        val read = it.read(storedHeader, storedRead, 4 - storedRead)
                        if (read <= 0) {
                            break
                        }
                        storedRead += read
                    }
                    if (storedRead != 4) {
                        throw IllegalArgumentException("字体暂存不完整，请重新选择；原文件保留")
                    }
                }
                validateTtfHeader(storedHeader)
                checkCancelled.invoke()
                // The result holds the canonical temp path, the cleaned display name, and the byte
                // count as a Long.
                return mapOf("path" to tempFile.canonicalPath, "name" to name, "bytes" to copied)
            } catch (e: Exception) {
                // On any failure the temp file is removed, unless it has become a link, and errors
                // during cleanup are swallowed. The original exception always propagates.
                try {
                    if (tempFile.isFile && !isSymlink(tempFile)) {
                        tempFile.delete()
                    }
                } catch (ignored: Exception) {
                }
                throw e
            }
        }

        @JvmStatic
        fun extractBookId(path: String): String? {
            // Accepts v1 paths ending in /cover and v2 or v3 paths ending in /cover/address. Ids
            // have 1 to 16 digits with no leading zero.
            val regex = Regex("/api/jm/v(?:1/books/([1-9][0-9]{0,15})/cover|[23]/books/([1-9][0-9]{0,15})/cover/address)")
            // Only URLs that extractReaderApiPath accepts reach the regex, and matchEntire
            // requires the whole path to match.
            val pathValue = extractReaderApiPath(path) ?: return null
            return regex.matchEntire(pathValue)?.let {
                // Only the group of the matching alternative is filled. For
                // /api/jm/v2/books/42/cover/address, group 1 is empty and 42 comes from group 2.
                val first = it.groupValues[1]
                if (first.isEmpty()) it.groupValues[2] else first
            }
        }

        @JvmStatic
        fun buildStats(m: BaseTrackSelection): Dimensions {
            // A single timestamp is used for every exclusion check, so all tracks are judged at
            // the same moment.
            val elapsedRealtime = SystemClock.elapsedRealtime()
            val length = m.length()
            var i = 0
            for (i2 in 0 until length) {
                if (m.isTrackExcluded(i2, elapsedRealtime)) {
                    i++
                }
            }
            // Passes the track count and then the excluded count to Dimensions, in that order.
            return Dimensions(length, i)
        }

        @JvmStatic
        fun equalsIgnoreCaseAscii(charSequence: CharSequence, other: String): Boolean {
            val length = charSequence.length
            // Identical references return true before any character is compared.
            if (charSequence === other) {
                return true
            }
            return if (length != other.length) {
                false
            } else {
                for (i in 0 until length) {
                    val charAt = charSequence[i]
                    val charAt2 = other[i]
                    if (charAt != charAt2) {
                        val lower = ((charAt.code or 0x20) - 97).toChar()
                        if (lower >= '\u001a') {
                            return false
                        }
                        val lower2 = ((charAt2.code or 0x20) - 97).toChar()
                        // The other side's value can equal a 0..25 result only if it is the same
                        // letter in either case. 'B' and 'b' both give 1.
                        if (lower != lower2) {
                            return false
                        }
                    }
                }
                true
            }
        }

        @JvmStatic
        fun mapEquals(map: Map<*, *>, other: Any?): Boolean {
            if (map === other) {
                return true
            }
            return if (other is Map<*, *>) {
                // Compares entry sets, so two maps with the same key-value pairs are equal
                // whatever their implementation classes.
                map.entries == other.entries
            } else {
                false
            }
        }

        @JvmStatic
        @OptIn(InternalCoroutinesApi::class)
        fun handleCoroutineException(context: CoroutineContext, e: Throwable) {
            var exception = e
            try {
                // When the context has its own handler, that handler takes the exception and
                // nothing else runs.
                val handler = context.get(CoroutineExceptionHandler) as CoroutineExceptionHandler?
                if (handler != null) {
                    handler.handleException(context, exception)
                    return
                }
            } catch (e1: Throwable) {
                // A handler that rethrows the same throwable is not wrapped. Otherwise the
                // handler's failure becomes the cause, and the original exception is added as
                // suppressed.
                if (exception !== e1) {
                    val wrapped = RuntimeException("Exception while trying to handle coroutine exception", e1)
                    wrapped.addSuppressed(exception)
                    exception = wrapped
                }
                // The handler key is removed before falling back to the global handling, so the
                // failing handler is not invoked again.
                kotlinx.coroutines.handleCoroutineException(context.minusKey(CoroutineExceptionHandler), exception)
                return
            }
            // With no handler in the context, the exception goes straight to the global handling.
            kotlinx.coroutines.handleCoroutineException(context.minusKey(CoroutineExceptionHandler), exception)
        }

        @JvmStatic
        @Throws(ErrnoException::class)
        fun isSymlink(file: File): Boolean {
            return try {
                // lstat does not follow links, so this reports on the path itself. A dangling link
                // also counts as a link.
                OsConstants.S_ISLNK(Os.lstat(file.path).st_mode)
            } catch (e: ErrnoException) {
                // A missing path counts as not a link; every other errno is rethrown to the
                // caller.
                if (e.errno != OsConstants.ENOENT) {
                    throw e
                }
                false
            }
        }

        @JvmStatic
        fun checkTrue(value: Boolean) {
            if (!value) {
                throw ValidationException("Must be true")
            }
        }

        @JvmStatic
        fun setIntegerIfSet(format: MediaFormat, name: String, value: Int) {
            // -1 marks an unset value, so the format keeps whatever it had for that key.
            if (value != -1) {
                format.setInteger(name, value)
            }
        }

        @JvmStatic
        fun checkNotEmpty(str: String?) {
            // Null and the empty string are rejected alike. A blank string of spaces passes.
            if (str == null || str.isEmpty()) {
                throw ValidationException("String must not be empty")
            }
        }

        @JvmStatic
        fun checkNotEmptyWithMessage(str: String, message: String) {
            if (str.isEmpty()) {
                throw ValidationException(message)
            }
        }

        @JvmStatic
        fun checkNotNull(obj: Any?) {
            if (obj == null) {
                throw ValidationException("Object must not be null")
            }
        }

        @JvmStatic
        fun writeProfileMarker(packageInfo: PackageInfo, filesDir: File) {
            // The file is overwritten on each call with packageInfo.lastUpdateTime as one 8-byte
            // big-endian long.
            val file = File(filesDir, "profileinstaller_profileWrittenFor_lastUpdateTime.dat")
            // An IOException is swallowed, so the caller gets no signal when the marker is not
            // written.
            try {
                DataOutputStream(FileOutputStream(file)).use { dataOutputStream ->
                    dataOutputStream.writeLong(packageInfo.lastUpdateTime)
                }
            } catch (ignoredAlways: IOException) {
            }
        }

        /**
         * Returns the API path of an HTTPS URL on one of the known API hosts, without credentials,
         * query or fragment; `null` for any other URL.
         */
        @JvmStatic
        fun extractReaderApiPath(path: String): String? =
            try {
                // Unparseable input yields null instead of an exception.
                path.toHttpUrl()
            } catch (e: IllegalArgumentException) {
                null
            }
                ?.takeIf {
                    // Requiring port 443 also rejects an https URL that names any other explicit
                    // port. Credentials, a query or a fragment all disqualify the URL.
                    it.scheme == "https" &&
                        it.port == 443 &&
                        it.username.isEmpty() &&
                        it.password.isEmpty() &&
                        it.query == null &&
                        it.fragment == null
                }
                ?.let { url ->
                    when (url.host) {
                        "gateway.example" ->
                            if (url.encodedPath.startsWith("/reader-api/")) {
                                // Drops only the prefix and keeps the leading slash, so
                                // /reader-api/api/jm/... becomes /api/jm/.... Percent-escapes in
                                // the path stay encoded.
                                url.encodedPath.removePrefix("/reader-api")
                            } else {
                                null
                            }
                        "mirror-a.example", "mirror-b.example" -> url.encodedPath
                        else -> null
                    }
                }

        @JvmStatic
        @Throws(ErrnoException::class, IOException::class)
        fun resolveFontImportDir(
            h2baseDir: File,
            h2targetPath: String?,
        ): File? {
            // Starting from the canonical base means the expected path built below is canonical
            // once no segment is a link.
            val h2base = h2baseDir.canonicalFile
            if (!(h2base.isDirectory && !isSymlink(h2base))) {
                Failures.argument<Unit>("应用私有目录不可用")
                return null
            }
            // The allowed folder is always base/h2read/reader_fonts/incoming; callers cannot
            // choose another one.
            val segments = listOf("h2read", "reader_fonts", "incoming")
            var h2allowedCanon = h2base
            for (segment in segments) {
                h2allowedCanon = File(h2allowedCanon, segment)
            }
            // A null target skips validation of the caller's path; the fixed folder is still
            // checked and created.
            if (h2targetPath != null) {
                // Empty paths, backslashes and NUL characters are refused before the path is split
                // or resolved.
                if (h2targetPath.length <= 0
                    || h2targetPath.contains('\\')
                    || h2targetPath.contains('\u0000')
                ) {
                    Failures.argument<Unit>("字体导入路径异常")
                    return null
                }
                val h2parts = h2targetPath.split('/')
                // Dot segments are refused explicitly, even though the canonical comparison below
                // would also expose them.
                if (h2parts.any { it == "." || it == ".." }) {
                    Failures.argument<Unit>("字体导入路径异常")
                    return null
                }
                val h2target = File(h2targetPath)
                if (!h2target.isAbsolute) {
                    Failures.argument<Unit>("字体导入路径异常")
                    return null
                }
                if (isSymlink(h2target)) {
                    Failures.argument<Unit>("字体导入目录不允许链接")
                    return null
                }
                // The target must resolve to exactly the allowed folder; any other location fails.
                if (h2target.canonicalPath != h2allowedCanon.path) {
                    Failures.argument<Unit>("字体导入路径异常")
                    return null
                }
            }
            var h2walk = h2base
            for (segment in segments) {
                h2walk = File(h2walk, segment)
                // isSymlink is checked alongside exists() because exists() is false for a dangling
                // link, which must still be refused.
                if (h2walk.exists() || isSymlink(h2walk)) {
                    if (isSymlink(h2walk) || !h2walk.isDirectory) {
                        Failures.argument<Unit>("字体导入目录不允许链接")
                        return null
                    }
                }
            }
            // mkdirs creates any missing segments; an existing directory skips creation.
            if (!h2allowedCanon.isDirectory && !h2allowedCanon.mkdirs()) {
                Failures.argument<Unit>("无法创建字体导入目录")
                return null
            }
            // The walk is repeated after mkdirs, so newly created segments are also confirmed to
            // be real directories and not links.
            var h2check = h2base
            for (segment in segments) {
                h2check = File(h2check, segment)
                if (isSymlink(h2check) || !h2check.isDirectory) {
                    Failures.argument<Unit>("字体导入目录异常")
                    return null
                }
            }
            // The final canonical comparison and suffix test confirm that the returned folder ends
            // in the three fixed segments.
            if (h2check.canonicalPath != h2allowedCanon.path
                || !h2allowedCanon.path.endsWith(
                    "/h2read/reader_fonts/incoming",
                )
            ) {
                Failures.argument<Unit>("字体导入目录异常")
                return null
            }
            if (!h2allowedCanon.canWrite()) {
                Failures.argument<Unit>("字体导入目录不可写")
                return null
            }
            return h2allowedCanon
        }

        @JvmStatic
        fun readCbzEntries(h2cbzFile: File): ArrayList<Map<String, Any>> {
            val list = ArrayList<Pair<String, Map<String, Any>>>()
            // The archive is closed even when a limit check throws.
            ZipFile(h2cbzFile).use { h2zip ->
                val entries = h2zip.entries()
                var h2count = 0
                var h2indexPayload = 0L
                while (entries.hasMoreElements()) {
                    val h2ze = entries.nextElement()
                    // Directories count toward the 10000-entry cap too.
                    if (++h2count > 10000) {
                        throw IllegalArgumentException("归档项过多")
                    }
                    // Name lengths are summed in bytes of the default charset, and the running
                    // total may not pass 4 MiB.
                    h2indexPayload += h2ze.name.toByteArray().size.toLong()
                    if (h2indexPayload > 4194304L) {
                        throw IllegalArgumentException("原CBZ目录超过手表内存预算")
                    }
                    // Directories, and entries for which sanitizePath gives null, are skipped
                    // without an error.
                    val origin = ComicImporter.sanitizePath(h2ze.name)
                    if (!h2ze.isDirectory && origin != null) {
                        val entrySize = h2ze.size
                        // ZipEntry reports -1 for an unknown size, so such entries fail here, as
                        // do entries above 32 MiB.
                        if (entrySize in 0L..33554432L) {
                            val crc = h2ze.crc
                            // An unknown CRC is -1 and falls outside 0..2^32-1, so it also
                            // triggers the error below.
                            if (crc in 0L..4294967295L) {
                                list.add(
                                    h2ze.name to mapOf(
                                        "origin" to origin,
                                        "size" to h2ze.size,
                                        "crc" to h2ze.crc,
                                    ),
                                )
                                continue
                            }
                        }
                        // Reached only by a non-directory entry whose size or CRC is out of range;
                        // the whole read fails.
                        throw IllegalArgumentException("原CBZ目录信息异常")
                    }
                }
            }
            // Sorts by raw entry name in String order; sortedBy is stable, so duplicate names keep
            // archive order. The names themselves are not returned.
            val sorted = list.sortedBy { it.first }
            val result = ArrayList<Map<String, Any>>(sorted.size)
            for (entry in sorted) {
                result.add(entry.second)
            }
            return result
        }
    }
}
