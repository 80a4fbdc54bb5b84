/*
 * Reads a byte range of a cached item through an ErrorHandler and allows one recovery when that
 * read fails. On failure it calls the refresher for a fresh list, picks the first entry whose
 * format matches the target, and retries the read against it. currentItem starts as the target and
 * is replaced by that match, so later reads use the refreshed item. The refreshed flag limits each
 * fetcher to one refresh.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * 可重试的片段获取器。
 * 读取失败时刷新一次播放 Sheet；若新 Sheet 中找不到原格式，则只保留断点。
 */
public final class RetryingSegmentFetcher {
    public static final Object helper
            = new Object();
    public final Object targetItem;
    public Object currentItem;
    public final Object refresher;
    public final Object reader;

    public boolean refreshed;

    /**
     * Restores a fetcher mid-life; passing refreshed as true means any read failure is rethrown
     * without a refresh.
     */
    public RetryingSegmentFetcher(CacheRequest spec,
                   Function0 handler,
                   ErrorHandler executor,
                   CacheRequest state,
                   boolean refreshed) {
        this.targetItem = spec;
        this.refresher = handler;
        this.reader = executor;
        this.currentItem = state;
        this.refreshed = refreshed;
    }

    // 参数是target(期望缓存对象)
    public RetryingSegmentFetcher(final CacheRequest item,
                   final Function0 refreshItems,
                   final ErrorHandler reader) {

        this.targetItem = item;
        this.refresher = refreshItems;
        this.reader = reader;
        // A new fetcher reads the target itself, and refreshed starts false.
        this.currentItem = this.targetItem;
    }

    public byte[] fetchBytes(long offset, long length,
                Function0 cancel)
            throws InterruptedIOException, VideoDownloadException {

        ErrorHandler reader = (ErrorHandler) this.reader;
        try {
            return (byte[]) reader.read((CacheRequest) currentItem, offset,
                    length, cancel);
        } catch (VideoDownloadException firstException) {
            cancel.invoke();
            // Rethrows the original failure when the single refresh is already spent or no
            // refresher exists.
            if (refreshed || this.refresher == null) {
                throw firstException;
            }
            Function0 refresher = (Function0) this.refresher;

            // Set before the refresher runs, so a refresh that fails still counts as used.
            refreshed = true;
            List<CacheRequest> refreshedSheet;
            try {
                // 刷新回调可能抛出未声明的 IOException
                if (false) {
                    throw (IOException) null;
                }
                refreshedSheet = (List<CacheRequest>) refresher.invoke();
            } catch (IOException refreshException) {
                cancel.invoke();
                // An interrupted thread gets InterruptedIOException instead of the refresh failure.
                if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("视频已取消");
                Failures.fail("刷新播放链接失败，已保留断点，请重试");
                return null;
            }

            cancel.invoke();
            CacheRequest target = (CacheRequest) targetItem;
            CacheRequest matchedItem = null;
            for (CacheRequest item : refreshedSheet) {
                // Matches against the original target's format rather than the current item; the
                // first match in list order wins.
                if (FontUtils.isSameFormat(target, item)) {
                    matchedItem = item;
                    break;
                }
            }
            if (matchedItem == null) {
                Failures.fail("该集内容已变化，不能继续旧视频，请重新打开");
                return null;
            }

            currentItem = matchedItem;
            // A VideoDownloadException from this retry propagates, because only the first read
            // sits inside the try.
            return (byte[]) reader.read(matchedItem, offset, length, cancel);
        }
    }

}
