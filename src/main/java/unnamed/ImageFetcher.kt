package unnamed

/** Downloads one image with the given request headers into the file the caller chose. */
interface ImageFetcher {
    suspend fun fetch(url: String, headers: Map<String, String>)
}
