package unnamed

/** One media segment of an HLS playlist: its URL, the AES-128 key URL (or null), the IV, its EXTINF line and whether a discontinuity precedes it. */
class HlsSegment(
    val url: String,
    val keyUrl: String?,
    val iv: ByteArray,
    val extinf: String?,
    val discontinuity: Boolean,
)
