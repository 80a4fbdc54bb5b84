/*
 * Serves byte ranges of a video of known size by splitting each read into 128 KB pages. Missing
 * pages are fetched through cache, and recent pages are kept in pageCache, keyed by page start.
 */
package unnamed;

import java.io.IOException;

import kotlin.collections.ArraysKt;

// 按 128 KB 分页读取的视频源，缓存最近读取的页
public final class CachedVideoSource implements VideoSource {

    public final long totalSize;
    public final RetryingSegmentFetcher cache;

    // 最近使用的页，按页起始位置索引
    public final LruStringCache pageCache;

    /**
     * Volatile because close() takes no lock, so a read already running in readBytes sees the flag
     * at its next page.
     */
    public volatile boolean closed;

    public CachedVideoSource(CacheRequest bd, SourceFactory2 creator) {
        cache = new RetryingSegmentFetcher(bd, creator, new ErrorHandler());
        totalSize = bd.size;
        pageCache = new LruStringCache(8, 0.75f, true, 0);
    }

    @Override
    public synchronized byte[] readBytes(long start, int size) throws IOException {
        if (closed) {
            throw new IOException("视频已关闭");
        }

        // The range must lie inside the video and be at most 8 MB. A size of 0 returns an empty
        // array without fetching.
        if (start < 0 || size < 0 || size > 8 * 1024 * 1024 || start > totalSize - size) {
            throw new IOException("视频读取越界");
        }

        byte[] bytes = new byte[size];
        int copied = 0;

        while (copied < size) {
            if (closed || Thread.currentThread().isInterrupted()) {
                throw new IOException("视频已取消");
            }

            // 循环拼接
            long absolutePosition = start + copied;
            // Example: position 200000 gives page start 131072 and offset 68928, so 62144 bytes
            // come from this page and the next pass starts at page 262144.
            long pageStart = absolutePosition / (128 * 1024) * (128 * 1024);
            byte[] page = (byte[]) pageCache.get(pageStart);

            if (page == null) {
                long pageEnd = pageStart + (128 * 1024) - 1;
                long maxEnd = totalSize - 1;
                // The end is inclusive and capped at the last byte, so the final page can be
                // shorter than 128 KB.
                page = cache.fetchBytes(pageStart, Math.min(maxEnd, pageEnd), new SourceFactory2(5, this));
                pageCache.put(pageStart, page);
            }

            int offsetInPage = (int) (absolutePosition - pageStart);
            int count = Math.min(size - copied, page.length - offsetInPage);
            ArraysKt.copyInto(page, bytes, copied, offsetInPage, offsetInPage + count);
            copied += count;
        }

        return bytes;
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public long getSize() {
        return totalSize;
    }
}
