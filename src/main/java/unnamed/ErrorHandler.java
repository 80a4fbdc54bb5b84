package unnamed;

import java.io.InterruptedIOException;

import kotlin.jvm.functions.Function0;

/**
 * Reads one inclusive byte range of a variant from its CDN hosts (DownloadUtil.downloadRange). A
 * failure that may pass with fresh links is a VideoDownloadException.
 */
public final class ErrorHandler {
    public byte[] read(CacheRequest item, long start, long end, Function0 cancel) throws InterruptedIOException, VideoDownloadException {
        return DownloadUtil.downloadRange(item, start, end, cancel);
    }
}
