package unnamed

import okhttp3.Request

/**
 * Fetches one playlist, key or segment of an HLS episode on the allowed hosts (HlsUtils' client),
 * refusing a body larger than maxBytes. Kind 1 checks the download's cancellation first.
 */
class HlsFetcher(
    private val kind: Int,
    private val cancelCheck: CallbackSink,
) : (String, Int) -> ByteArray {
    override fun invoke(url: String, maxBytes: Int): ByteArray {
        cancelCheck.check()
        HlsUtils.checkAllowedDomain(url)
        HlsUtils.client.newCall(Request.Builder().url(url).header("Accept-Encoding", "identity").build()).execute().use { response ->
            if (!response.isSuccessful) HlsUtils.throwError("短剧分片连接失败，请重试")
            val body = response.body ?: return HlsUtils.throwError("短剧响应为空") as Nothing
            if (body.contentLength() > maxBytes) HlsUtils.throwError("短剧缓存体积过大")
            val bytes = body.byteStream().readNBytes(maxBytes + 1)
            if (bytes.size > maxBytes) HlsUtils.throwError("短剧缓存体积过大")
            return bytes
        }
    }
}
