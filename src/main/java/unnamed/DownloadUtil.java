/*
 * Fetches one inclusive byte range of a video over HTTP with a shared OkHttp client, trying the
 * cache's main URL and extra URLs after host checks by VideoHostValidator. downloadRange orders
 * the candidates using the host of the last successful fetch, which the shared VideoDownloader
 * keeps with a one-minute expiry. It then makes up to two passes over them under one time budget
 * and an eight-request cap, following redirects by hand. A candidate that raised RangeException is
 * skipped on the second pass, while network errors and transient statuses leave it eligible.
 * Failures end as VideoDownloadException when any attempt was retryable, and through Failures.fail
 * otherwise.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.CharsKt;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class DownloadUtil {
    public static final OkHttpClient client;
    public static final VideoDownloader downloader;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // Connect (8 s) and read (12 s) bound single phases, while the 18 s call timeout caps a
        // whole call; downloadRange further shortens each call's timeout to at most 10 s or the
        // time left.
        builder.connectTimeout(8L, TimeUnit.SECONDS);
        builder.readTimeout(12L, TimeUnit.SECONDS);
        builder.connectionPool(new ConnectionPool());
        builder.callTimeout(18L, TimeUnit.SECONDS);
        // Both redirect kinds are off because downloadRange handles 3xx responses itself,
        // validating every Location before following it.
        builder.followRedirects(false);
        builder.followSslRedirects(false);
        client = builder.build();
        downloader = new VideoDownloader(client);
    }

    /**
     * Returns exactly end - start + 1 bytes, from start to end inclusive, where cache.size is the
     * full length the server must report. Anything thrown in the body, including by cancelSignal,
     * leaves through sneakyThrow unchanged.
     */
    public static byte[] downloadRange(CacheRequest cache, long start, long end, Function0 cancelSignal) throws InterruptedIOException, VideoDownloadException {
        try {
            VideoDownloader downloader = DownloadUtil.downloader;
            // The primary URL comes first, then cache.extraUrls; the count limit below is applied
            // before duplicates are removed.
            ArrayList urls = ListOps.plusAll(CollectionsKt.listOf(cache.url), cache.extraUrls);
            long total = cache.size;
            // Accepts a total from 1 to 536870912 bytes and a range lying inside it: total 1000,
            // start 0, end 999 passes, while end 1000 does not. Any failed check falls through to
            // the invalid-range failure at the end.
            if (1L <= total && total < 536870913L && start >= 0L && end >= start && end < total) {
                long len = end - start;
                // len is one less than the byte count, so at most 131072 bytes per call: start 0
                // and end 131071 give len 131071 and pass. Falling out of this branch also reaches
                // the invalid-range failure.
                if (len < 131072L) {
                    // More than four URLs, counted with duplicates, fail with the
                    // too-many-candidates message.
                    if (urls.size() <= 4) {
                        // LinkedHashSet drops repeated strings but keeps first-seen order, so the
                        // primary URL stays ahead of the extras until sorting.
                        Iterable distinctUrls = CollectionsKt.toList(new LinkedHashSet<>(urls));
                        ArrayList parsedUrls = new ArrayList<>(CollectionSizes.sizeOrDefault(distinctUrls));
                        for (String candidateUrl : (Iterable<String>) distinctUrls) {
                            // Listed URLs are checked with false as the second argument; redirect
                            // targets below are checked with true.
                            parsedUrls.add(VideoHostValidator.parseAllowedUrl(candidateUrl, false));
                        }
                        if (!parsedUrls.isEmpty()) {
                            // cached pairs a host with an expiry on the clock; an entry whose
                            // expiry has been reached counts as absent, so cachedHost is null
                            // unless a live entry exists.
                            Pair cachedEntry = downloader.cached;
                            String cachedHost;
                            if (cachedEntry != null) {
                                if (((Number) downloader.clock.get()).longValue() >= ((Number) cachedEntry.getSecond()).longValue()) {
                                    cachedEntry = null;
                                }
                                if (cachedEntry != null) {
                                    cachedHost = (String) cachedEntry.getFirst();
                                } else {
                                    cachedHost = null;
                                }
                            } else {
                                cachedHost = null;
                            }
                            List orderedUrls = CollectionsKt.sortedWith(parsedUrls, new CachedHostFirst(cachedHost));
                            long now = ((Number) downloader.clock.get()).longValue();
                            // Clock readings are compared with nanoseconds, so timeoutMillis is
                            // converted before adding; this one deadline covers every attempt,
                            // redirect and pass of this call.
                            long streamDeadline = TimeUnit.MILLISECONDS.toNanos(downloader.timeoutMillis) + now;
                            // Holds candidates that ended in RangeException; only these are
                            // skipped on the second pass.
                            Set deadAttemptUrls = new LinkedHashSet<>();
                            // message keeps its default when no attempt sets one, for example when
                            // every response is 503: retryable is then true and the default text
                            // goes into VideoDownloadException.
                            String message = "网络错误";
                            boolean retryable = false;
                            int attempts = 0;
                            // The second pass gives candidates that failed with network errors or
                            // transient statuses one more try each.
                            for (int pass = 0; pass < 2; pass++) {
                                for (HttpUrl candidate : (List<HttpUrl>) orderedUrls) {
                                    if (deadAttemptUrls.contains(candidate)) {
                                        continue;
                                    }
                                    // visited tracks URLs reached from this candidate through
                                    // redirects; the loop ends if a URL repeats.
                                    Set visited = new LinkedHashSet<>();
                                    int redirects = 0;
                                    HttpUrl url = candidate;
                                    while (visited.add(url)) {
                                        // This call sits outside the request's try, so whatever
                                        // cancelSignal throws here is not turned into a
                                        // per-candidate failure.
                                        cancelSignal.invoke();
                                        if (Thread.currentThread().isInterrupted()) {
                                            throw new InterruptedIOException("视频已取消");
                                        }
                                        long remaining = streamDeadline - ((Number) downloader.clock.get()).longValue();
                                        // The eight-attempt cap counts redirects too: four
                                        // candidates each failing twice with a network error use
                                        // all eight, and a ninth try would throw here.
                                        if (remaining <= 0L || attempts >= 8) {
                                            throw new VideoDownloadException("视频传输超时，已保留断点，请重试");
                                        }
                                        attempts++;
                                        Request.Builder requestBuilder = new Request.Builder();
                                        requestBuilder.url(url);
                                        requestBuilder.header("User-Agent", "Mozilla/5.0");
                                        requestBuilder.header("Accept-Encoding", "identity");
                                        // The Range end is inclusive, matching the len + 1 byte
                                        // count expected below; identity encoding is requested so
                                        // the body length equals the range length.
                                        requestBuilder.header("Range", "bytes=" + start + "-" + end);
                                        Request request = requestBuilder.build();
                                        byte[] result = null;
                                        HttpUrl next = null;
                                        try {
                                            Call call = downloader.client.newCall(request);
                                            // Each call waits at most 10 seconds and never past
                                            // the overall deadline.
                                            call.timeout().timeout(Math.min(remaining, TimeUnit.SECONDS.toNanos(10)), TimeUnit.NANOSECONDS);
                                            Response response = call.execute();
                                            try {
                                                int code = response.code();
                                                if (code == 206) {
                                                    // The header must match exactly, total included:
                                                    // start 0, end 99 and total 1000 require "bytes
                                                    // 0-99/1000".
                                                    if (!ObjectUtils.areEqual(response.header("Content-Range"), "bytes " + start + "-" + end + "/" + total)) {
                                                        throw new RangeException("视频范围响应无效");
                                                    }
                                                    String contentEncoding = response.header("Content-Encoding");
                                                    // A body with any encoding other than identity would
                                                    // not carry the requested byte count, so only a
                                                    // missing or identity Content-Encoding is accepted.
                                                    if (contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity")) {
                                                        throw new RangeException("视频范围响应无效");
                                                    }
                                                    // The int cast cannot overflow because len is below
                                                    // 131072.
                                                    int expectedSize = (int) (len + 1L);
                                                    ResponseBody body = response.body();
                                                    if (body == null) {
                                                        throw new RangeException("视频响应为空");
                                                    }
                                                    // contentLength is -1 when the length is unknown, so
                                                    // only a declared length is checked here; the read
                                                    // loop still counts the actual bytes.
                                                    if (body.contentLength() >= 0L && body.contentLength() != expectedSize) {
                                                        throw new RangeException("视频响应长度无效");
                                                    }
                                                    InputStream stream = body.byteStream();
                                                    byte[] bytes;
                                                    try {
                                                        // One spare byte reveals a body longer than the requested range.
                                                        byte[] buffer = new byte[expectedSize + 1];
                                                        int offset = 0;
                                                        // Reads until the buffer is full or the stream ends,
                                                        // since a single read may return fewer bytes than
                                                        // asked.
                                                        while (offset < buffer.length) {
                                                            cancelSignal.invoke();
                                                            int read = stream.read(buffer, offset, buffer.length - offset);
                                                            if (read < 0) {
                                                                break;
                                                            }
                                                            offset += read;
                                                        }
                                                        // Too many bytes is a RangeException that marks the
                                                        // candidate dead, while too few is an IOException
                                                        // that leaves it eligible for the second pass.
                                                        if (offset > expectedSize) {
                                                            throw new RangeException("视频响应长度无效");
                                                        }
                                                        if (offset < expectedSize) {
                                                            throw new IOException("视频传输中断");
                                                        }
                                                        bytes = Arrays.copyOf(buffer, expectedSize);
                                                    } catch (Throwable th) {
                                                        ObjectUtils.closeFinally(stream, th);
                                                        throw th;
                                                    }
                                                    stream.close();
                                                    cancelSignal.invoke();
                                                    // Bytes that finish arriving after the deadline are
                                                    // discarded as a timeout.
                                                    if (((Number) downloader.clock.get()).longValue() >= streamDeadline) {
                                                        throw new IOException("视频传输超时");
                                                    }
                                                    // The recorded host is the original candidate's, not
                                                    // that of any redirect target, and it stays live for
                                                    // one minute.
                                                    Long expiresAt = ((Number) downloader.clock.get()).longValue() + TimeUnit.MINUTES.toNanos(1);
                                                    downloader.cached = new Pair(candidate.host(), expiresAt);
                                                    result = bytes;
                                                } else if (code == 408 || code == 429 || code == 500 || code == 502 || code == 503 || code == 504) {
                                                    retryable = true;
                                                } else if (code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                                                    String location = response.header("Location");
                                                    if (location == null) {
                                                        throw new RangeException("视频跳转缺少地址");
                                                    }
                                                    // Location is rejected if longer than 8192
                                                    // characters or if it contains whitespace or control
                                                    // characters.
                                                    if (location.length() > 8192) {
                                                        throw new RangeException("视频跳转地址无效");
                                                    }
                                                    for (int index = 0; index < location.length(); index++) {
                                                        char c = location.charAt(index);
                                                        if (CharsKt.isWhitespace(c) || c < ' ') {
                                                            throw new RangeException("视频跳转地址无效");
                                                        }
                                                    }
                                                    // Relative locations resolve against the current
                                                    // URL; null means the value could not be resolved.
                                                    HttpUrl resolve = url.resolve(location);
                                                    if (resolve == null) {
                                                        throw new RangeException("视频跳转地址无效");
                                                    }
                                                    HttpUrl target;
                                                    try {
                                                        // An IOException from the host check becomes
                                                        // RangeException with true as its second argument;
                                                        // other exceptions propagate unchanged.
                                                        target = VideoHostValidator.parseAllowedUrl(resolve.toString(), true);
                                                    } catch (Exception ex) {
                                                        if (ex instanceof IOException) {
                                                            throw new RangeException("视频跳转超出允许范围", true);
                                                        }
                                                        throw ex;
                                                    }
                                                    redirects++;
                                                    // At most two redirects per candidate: a third, or
                                                    // one pointing back to an already visited URL, fails
                                                    // the candidate.
                                                    if (redirects > 2 || visited.contains(target)) {
                                                        throw new RangeException("视频跳转次数过多");
                                                    }
                                                    next = target;
                                                } else {
                                                    // Any other status fails the candidate, and
                                                    // membership in this list decides RangeException's
                                                    // second argument.
                                                    Integer[] permanentCodes = {401, 403, 404, 410};
                                                    boolean permanent = ArraysKt.asList(permanentCodes).contains(response.code());
                                                    throw new RangeException("视频范围响应无效（" + code + "）", permanent);
                                                }
                                            } catch (Throwable th) {
                                                // On any failure the response is closed through
                                                // ObjectUtils.closeFinally before rethrowing; on
                                                // success close() runs below.
                                                ObjectUtils.closeFinally(response, th);
                                                throw th;
                                            }
                                            response.close();
                                        } catch (RangeException e) {
                                            // The candidate is marked dead so the second pass
                                            // skips it, and a null message becomes empty text.
                                            message = e.getMessage();
                                            if (message == null) {
                                                message = "";
                                            }
                                            // retryable only ever turns on: once any attempt sets
                                            // it, later failures cannot clear it.
                                            retryable = retryable || e.retryable;
                                            deadAttemptUrls.add(candidate);
                                            break;
                                        } catch (IOException e2) {
                                            // An IOException while the thread is interrupted is
                                            // reported as cancellation rather than as a network
                                            // failure.
                                            if (Thread.currentThread().isInterrupted()) {
                                                throw new InterruptedIOException("视频已取消");
                                            }
                                            // OkHttp reports its call timeout as
                                            // InterruptedIOException, so that case shares the
                                            // timeout message with socket timeouts.
                                            if (e2 instanceof SocketTimeoutException || e2 instanceof InterruptedIOException) {
                                                message = "连接超时";
                                            } else {
                                                message = e2 instanceof SSLException ? "安全连接失败" : "网络中断";
                                            }
                                            // Network errors do not mark the candidate dead,
                                            // leaving it eligible for the second pass.
                                            retryable = true;
                                            break;
                                        }
                                        if (result != null) {
                                            return result;
                                        }
                                        // No redirect target means this candidate is done;
                                        // otherwise the loop continues with the target, which
                                        // visited.add then records.
                                        if (next == null) {
                                            break;
                                        }
                                        url = next;
                                    }
                                }
                            }
                            // Reached only after both passes end without a result: retryable
                            // outcomes become VideoDownloadException and the rest go to
                            // Failures.fail.
                            String failure = "视频连接失败（" + message + "），已保留断点，请重试或刷新链接";
                            if (retryable) {
                                throw new VideoDownloadException(failure);
                            }
                            Failures.fail(failure);
                            return null;
                        }
                        Failures.fail("缺少视频地址");
                        return null;
                    }
                    Failures.fail("视频候选地址过多");
                    return null;
                }
            }
            Failures.fail("视频范围参数无效");
            return null;
        } catch (Throwable undeclared) {
            // Checked exceptions pass through here unwrapped, even ones the signature does not
            // declare.
            throw sneakyThrow(undeclared);
        }
    }

    /**
     * The cast to T is erased, so thrown leaves as it is without wrapping; the RuntimeException
     * return type only lets callers write throw sneakyThrow(x), and no value is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
