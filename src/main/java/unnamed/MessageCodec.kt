/*
 * Implements several unrelated roles in one class. These are a JSON method codec for Flutter
 * channels, an OkHttp resolver and cookie jar, a socket-adapter factory, a Media3 metadata-decoder
 * factory and an extractor output. Encoding wraps values in JSON arrays or objects and sends them
 * as text through StringCodec, and decoding parses exactly one JSON value back into the same
 * shapes. The cookie, lifecycle and handler methods do nothing or return empty results, and the
 * extractor callbacks throw. The companion holds preset instances and static helpers for bounded
 * text reads, body stripping, a bitrate table and header filtering.
 */
package unnamed

import android.content.Context
import android.os.Looper
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.net.UnknownHostException
import java.nio.ByteBuffer
import javax.net.ssl.SSLSocket
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener
import kotlinx.coroutines.withContext
import kotlinx.coroutines.Dispatchers
import androidx.media3.common.Format
import androidx.media3.common.util.Util
import androidx.media3.exoplayer.analytics.PlayerId
import androidx.media3.extractor.ExtractorOutput
import androidx.media3.extractor.SeekMap
import androidx.media3.extractor.TrackOutput
import androidx.media3.extractor.metadata.MetadataDecoder
import androidx.media3.extractor.metadata.dvbsi.AppInfoTableDecoder
import androidx.media3.extractor.metadata.emsg.EventMessageDecoder
import androidx.media3.extractor.metadata.icy.IcyDecoder
import androidx.media3.extractor.metadata.id3.Id3Decoder
import androidx.media3.extractor.metadata.scte35.SpliceInfoDecoder
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.JSONUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodCodec
import io.flutter.plugin.common.StringCodec
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.internal.platform.android.AndroidSocketAdapter
import okhttp3.internal.platform.android.DeferredSocketAdapter
import okhttp3.internal.platform.android.SocketAdapter

class MessageCodec(
    // Selects which of the shared implementations this instance stands for.
    @JvmField val variant: Int
) : Dns, DeferredSocketAdapter.Factory, MethodCodec, CookieJar, MethodChannel.MethodCallHandler, ExtractorOutput {

    /**
     * Ignores the context and always uses variant 26.
     */
    constructor(context: Any) : this(26)

    /**
     * Ignores all four arguments and always uses variant 16.
     */
    constructor(value: Int, flag: Boolean, first: ByteArray?, second: ByteArray?) : this(16)

    /**
     * Accepts exactly the five MIME types that createDecoder maps to a decoder, so a format
     * passing this check gets a non-null decoder there.
     */
    fun isMetadataMimeType(format: Format): Boolean {
        val n = format.sampleMimeType
        return "application/id3" == n || "application/x-emsg" == n
                || "application/x-scte35" == n || "application/x-icy" == n
                || "application/vnd.dvb.ait" == n
    }

    /**
     * Received cookies are discarded, so loadForRequest never has any to return.
     */
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = Unit

    override fun loadForRequest(rootUrl: HttpUrl): List<Cookie> = emptyList()

    fun prepare() = Unit

    fun release() = Unit

    fun onLooperAttached(looper: Looper, token: PlayerId) = Unit

    /**
     * A success reply is a one-element array, so the value 5 is sent as the text [5].
     * decodeEnvelope reads that same length-1 form.
     */
    override fun encodeSuccessEnvelope(o: Any?): ByteBuffer? {
        val array = JSONArray().put(JSONUtil.wrap(o)) ?: return null
        val jsonValue = JSONUtil.wrap(array)
        return if (jsonValue is String) {
            StringCodec.INSTANCE.encodeMessage(JSONObject.quote(jsonValue))
        } else {
            StringCodec.INSTANCE.encodeMessage(jsonValue.toString())
        }
    }

    /**
     * Produces {"method": ..., "args": ...} with the same keys decodeMethodCall reads. A
     * JSONException surfaces as an IllegalArgumentException.
     */
    override fun encodeMethodCall(call: MethodCall): ByteBuffer {
        try {
            val obj = JSONObject()
            obj.put("method", call.method)
            obj.put("args", JSONUtil.wrap(call.arguments))
            val jsonValue = JSONUtil.wrap(obj)
            return if (jsonValue is String) {
                StringCodec.INSTANCE.encodeMessage(JSONObject.quote(jsonValue))
            } else {
                StringCodec.INSTANCE.encodeMessage(jsonValue.toString())
            }
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    override fun decodeEnvelope(buffer: ByteBuffer): Any? {
        val message = try {
            val tokener = JSONTokener(StringCodec.INSTANCE.decodeMessage(buffer))
            val msg = tokener.nextValue()
            // Trailing content after the first value is rejected, so text such as [1] [2] fails.
            if (tokener.more()) {
                throw IllegalArgumentException("Invalid JSON")
            }
            msg
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
        // Only arrays of length 1 or 3 are accepted. Any other shape reaches the "Invalid
        // envelope" error.
        try {
            if (message is JSONArray) {
                if (message.length() == 1) {
                    val opt = message.opt(0)
                    // JSON null is mapped to Kotlin null for the caller.
                    return if (opt === JSONObject.NULL) null else opt
                }
                if (message.length() == 3) {
                    val code = message.get(0)
                    val messagePart = message.opt(1)
                        .takeIf { it !== JSONObject.NULL }
                    val details = message.opt(2)
                        .takeIf { it !== JSONObject.NULL }
                    // Given ["E1", null, {...}], this throws FlutterException with code E1, no
                    // message and the details. Given [42, "m", null], the code is not a String, so
                    // control falls through to the envelope error.
                    if (code is String && (messagePart == null || messagePart is String)) {
                        throw FlutterException(code, messagePart as String?, details)
                    }
                }
            }
            throw IllegalArgumentException("Invalid envelope: $message")
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    override fun decodeMethodCall(buffer: ByteBuffer?): MethodCall {
        // A null buffer leaves message null, which is not a JSONObject, so the call fails with
        // "Invalid method call: null".
        val message = if (buffer == null) {
            null
        } else {
            try {
                val tokener = JSONTokener(StringCodec.INSTANCE.decodeMessage(buffer))
                val msg = tokener.nextValue()
                if (tokener.more()) {
                    throw IllegalArgumentException("Invalid JSON")
                }
                msg
            } catch (e: JSONException) {
                throw IllegalArgumentException("Invalid JSON", e)
            }
        }
        try {
            if (message is JSONObject) {
                // Throws JSONException when the key is absent, which the catch below turns into
                // IllegalArgumentException.
                val method = message.get("method")
                // Absent args and JSON null args both become null arguments.
                val args = message.opt("args").takeIf { it !== JSONObject.NULL }
                if (method is String) {
                    return MethodCall(method, args)
                }
            }
            throw IllegalArgumentException("Invalid method call: $message")
        } catch (e: JSONException) {
            throw IllegalArgumentException("Invalid JSON", e)
        }
    }

    /**
     * Builds a four-element array in parameter order: errorCode, cancellationString, errorDetails,
     * signalString.
     */
    override fun encodeErrorEnvelopeWithStacktrace(errorCode: String, cancellationString: String?, errorDetails: Any?, signalString: String?): ByteBuffer? {
        val array = JSONArray()
            .put(errorCode)
            .put(JSONUtil.wrap(cancellationString))
            .put(JSONUtil.wrap(errorDetails))
            .put(JSONUtil.wrap(signalString)) ?: return null
        val jsonValue = JSONUtil.wrap(array)
        return if (jsonValue is String) {
            StringCodec.INSTANCE.encodeMessage(JSONObject.quote(jsonValue))
        } else {
            StringCodec.INSTANCE.encodeMessage(jsonValue.toString())
        }
    }

    /**
     * Builds a three-element array of successTag, key and arguments, matching the length-3 form
     * decodeEnvelope turns into a FlutterException.
     */
    override fun encodeErrorEnvelope(
        successTag: String,
        key: String?,
        arguments: Any?
    ): ByteBuffer? {
        val array = JSONArray()
            .put(successTag)
            .put(JSONUtil.wrap(key))
            .put(JSONUtil.wrap(arguments)) ?: return null
        val jsonValue = JSONUtil.wrap(array)
        return if (jsonValue is String) {
            StringCodec.INSTANCE.encodeMessage(JSONObject.quote(jsonValue))
        } else {
            StringCodec.INSTANCE.encodeMessage(jsonValue.toString())
        }
    }

    /**
     * Resolves through the system resolver. A NullPointerException from getAllByName is rethrown
     * as UnknownHostException with the original as cause, so callers only need to handle the
     * resolver's usual exception type.
     */
    override fun lookup(hostname: String): List<InetAddress> {
        try {
            return InetAddress.getAllByName(hostname).toList()
        } catch (e: NullPointerException) {
            val error = UnknownHostException("Broken system behaviour for dns lookup of $hostname")
            error.initCause(e)
            throw error
        }
    }

    /**
     * Matches by class-name prefix, so any socket class in the Conscrypt package under that prefix
     * is accepted.
     */
    override fun matchesSocket(socket: SSLSocket): Boolean =
        socket.javaClass.name.startsWith(CONSCRYPT_PREFIX)

    private fun handleCall(call: MethodCall, result: MethodChannel.Result) = Unit

    /**
     * Walks up the superclass chain until a class with the simple name OpenSSLSocketImpl is found.
     * Passing Object yields a null superclass, which ends the walk with an AssertionError. The
     * adapter is then built on that class instead of the socket's own class.
     */
    @Throws(NoSuchMethodException::class)
    override fun create(socket: SSLSocket): SocketAdapter {
        var clazz: Class<*> = socket.javaClass
        while (clazz.simpleName != SOCKET_TYPE) {
            clazz = clazz.superclass
                ?: throw AssertionError("No $SOCKET_TYPE superclass of socket of type ${socket.javaClass}")
        }
        @Suppress("UNCHECKED_CAST")
        return AndroidSocketAdapter(clazz as Class<in SSLSocket>)
    }

    /**
     * Like track and seekMap, this throws, so an instance cannot serve as a working extractor
     * output.
     */
    override fun endTracks() = throw UnsupportedOperationException()

    /**
     * Each supported MIME type gets a new decoder instance. For any other type the else branch
     * reports through Failures.argument and yields null if that call returns.
     */
    fun createDecoder(format: Format): MetadataDecoder? {
        return when (val n = format.sampleMimeType) {
            "application/vnd.dvb.ait" -> AppInfoTableDecoder()
            "application/x-icy" -> IcyDecoder()
            "application/id3" -> Id3Decoder(null)
            "application/x-emsg" -> EventMessageDecoder()
            "application/x-scte35" -> SpliceInfoDecoder()
            else -> {
                Failures.argument<Unit>("Attempted to create decoder for unsupported MIME type: $n")
                null
            }
        }
    }

    /**
     * Only variant 17 replies, with success(null). Every other variant returns without calling
     * result.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (variant) {
            17 -> result.success(null)
            else -> return
        }
    }

    fun requestNoResponse(socket: OfflineVideoLoader): Nothing = throw UnsupportedOperationException()

    override fun track(range: Int, trackType: Int): TrackOutput = throw UnsupportedOperationException()

    override fun seekMap(seekMap: SeekMap) = throw UnsupportedOperationException()

    /**
     * Yields 1 when the format carries DRM init data and 0 otherwise.
     */
    fun flagsFor(format: Format): Int {
        return if (format.drmInitData != null) {
            1
        } else {
            0
        }
    }

    /**
     * Shared preset instances that differ only in variant. CODEC_6 and CODEC_6_ALT are separate
     * objects with the same variant. None of these presets uses variant 17, so their onMethodCall
     * never replies.
     */
    companion object {
        @JvmField
        val JSON_CODEC: MessageCodec = MessageCodec(1)
        @JvmField
        val BUFFER_CODEC: MessageCodec = MessageCodec(3)
        @JvmField
        val DEFAULT_CODEC: MessageCodec = MessageCodec(4)
        @JvmField
        val CODEC_5: MessageCodec = MessageCodec(5)
        @JvmField
        val CODEC_6: MessageCodec = MessageCodec(6)
        @JvmField
        val CODEC_6_ALT: MessageCodec = MessageCodec(6)
        @JvmField
        val CODEC_7: MessageCodec = MessageCodec(7)
        @JvmField
        val CODEC_8: MessageCodec = MessageCodec(8)
        @JvmField
        val CODEC_9: MessageCodec = MessageCodec(9)
        @JvmField
        val CODEC_10: MessageCodec = MessageCodec(10)
        @JvmField
        val CODEC_11: MessageCodec = MessageCodec(11)
        @JvmField
        val CODEC_12: MessageCodec = MessageCodec(12)
        @JvmField
        val CODEC_13: MessageCodec = MessageCodec(13)
        @JvmField
        val CODEC_14: MessageCodec = MessageCodec(14)

        private const val CONSCRYPT_PREFIX = "com.google.android.gms.org.conscrypt."

        private const val SOCKET_TYPE = "OpenSSLSocketImpl"

        @JvmStatic
        @Throws(IOException::class)
        fun readText(stream: InputStream, rawFlags: Int): String? {
            // Bit 1 of rawFlags picks the limit: rawFlags 3 gives 2097152 bytes, and rawFlags 1
            // gives 1048576.
            val maxBytes = if ((rawFlags and 2) != 0) {
                2097152
            } else {
                1048576
            }
            // The starting capacity is capped at 64 KiB, so small inputs do not allocate the whole
            // limit up front.
            val output = ByteArrayOutputStream(minOf(maxBytes, 65536))
            val buffer = ByteArray(16384)
            while (true) {
                val read = stream.read(buffer)
                if (read < 0) {
                    break
                }
                // Checked before writing, so output never exceeds maxBytes. With a 1 MiB limit and
                // 1040000 bytes held, the room is 8576, so a full 16384-byte read aborts with an
                // error.
                if (read > maxBytes - output.size()) {
                    Failures.argument<Unit>("书源 JSON 超过 ${maxBytes / 1024 / 1024} MB，请拆分后导入")
                    return null
                }
                output.write(buffer, 0, read)
            }
            // An empty stream is refused.
            if (output.size() <= 0) {
                Failures.argument<Unit>("文件为空")
                return null
            }
            // Decodes as UTF-8 and drops a single leading byte-order mark if one is present.
            return output.toString(Charsets.UTF_8.name()).removePrefix("\uFEFF")
        }

        @JvmStatic
        fun stripCachedBody(response: Response?): Response? {
            var result = response
            if (result?.body != null) {
                val builder = result.newBuilder()
                builder.body(null)
                result = builder.build()
            }
            return result
        }

        @JvmStatic
        fun bitrateFor(i: Int): Int {
            return when (i) {
                20 -> 63750
                30 -> 2250000
                5 -> 80000
                6 -> 768000
                7 -> 192000
                8 -> 2250000
                9 -> 40000
                10 -> 100000
                11 -> 16000
                12 -> 7000
                14 -> 3062500
                15 -> 8000
                16 -> 256000
                17 -> 336000
                18 -> 768000
                else -> {
                    throw IllegalArgumentException()
                }
            }
        }

        @JvmStatic
        fun isEndToEndHeader(s: String?): Boolean {
            return !"Connection".equals(s, ignoreCase = true) && !"Keep-Alive".equals(s, ignoreCase = true)
                    && !"Proxy-Authenticate".equals(s, ignoreCase = true)
                    && !"Proxy-Authorization".equals(s, ignoreCase = true)
                    && !"TE".equals(s, ignoreCase = true) && !"Trailers".equals(s, ignoreCase = true)
                    && !"Transfer-Encoding".equals(s, ignoreCase = true)
                    && !"Upgrade".equals(s, ignoreCase = true)
        }
    }
}
