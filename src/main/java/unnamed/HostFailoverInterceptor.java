/*
 * OkHttp interceptor that sends eligible requests to one of a fixed set of API hosts in turn,
 * remembering which host last worked and a recorded time per host. Only tagged HTTPS GET requests
 * on port 443 to a listed host are rerouted; all others pass straight through. Inside synchronized
 * blocks on the shared hostCache it builds an ordered candidate list and drops hosts whose
 * recorded time is later than the clock's now. The candidates are then tried outside the lock, one
 * by one. The first response outside 500–599 is returned, and a host is marked failed when it
 * gives a 5xx or throws IOException.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;

import javax.net.ssl.SSLException;

import android.os.SystemClock;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class HostFailoverInterceptor implements Interceptor {

    /**
     * Single shared instance; all failover state lives in the static hostCache, not in the
     * instance.
     */
    public static final HostFailoverInterceptor INSTANCE = new HostFailoverInterceptor();
    /**
     * The fixed host list; a request is rerouted only if its host appears here, and it is also the
     * target list that every candidate must belong to.
     */
    public static final List preferredHosts = JmHostSource.apiHosts;
    /**
     * Shared mutable failover state; intercept reads and updates its fields directly only while
     * holding its monitor.
     */
    public static final HostFailoverState hostCache;

    static {
        // Elapsed time since boot, so recorded times and the now used for comparison share one
        // monotonic base that wall-clock changes do not affect.
        Function0 clock = SystemClock::elapsedRealtime;
        HostFailoverState state = new HostFailoverState();
        state.target = preferredHosts;
        state.clock = clock;
        // Per-host recorded time; a host stays a candidate only while its entry is absent or not
        // later than now.
        state.failedAt = new LinkedHashMap();
        // Starts empty, so the first non-empty filtered fetch counts as a change.
        state.lastOrder = CollectionsKt.emptyList();
        hostCache = state;
    }

    // 异常链中是否有 TLS / 证书校验失败
    public static boolean isSslFailure(Exception throwable) {
        // generateSequence begins with the given exception and ends at the first null produced by
        // the step function, so the loop visits a finite chain.
        Sequence causes = SequencesKt.generateSequence(throwable, new ValueMapper2(19));
        Iterator iterator = causes.iterator();

        while (iterator.hasNext()) {
            Throwable th = (Throwable) iterator.next();
            if (th instanceof SSLException) {
                return true;
            }
            // A null message is replaced by an empty string before each text check.
            String message = th.getMessage();
            String text = "";
            if (message == null) {
                message = "";
            }
            if (TextUtils2.contains(message, "Chain validation failed", true)) {
                return true;
            }
            String message2 = th.getMessage();
            if (message2 != null) {
                text = message2;
            }
            if (TextUtils2.contains(text, "CertPathValidator", true)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public final Response intercept(Interceptor.Chain chain) {
        // Any Throwable, including a checked IOException, leaves unchanged through rethrow, so the
        // method needs no throws clause.
        try {
            HostFailoverState hostCache = HostFailoverInterceptor.hostCache;
            // The host list is fetched before the eligibility check, so the fetch runs even for
            // requests that are passed through.
            List fetched = HostProvider.fetch();
            Request request = chain.request();
            HttpUrl url = request.url();

            // Rerouting needs all of these: a SourceSettings tag, GET, https, port 443 and a
            // listed host; for example, a POST to a listed host goes out unchanged.
            if (request.tag(SourceSettings.class) == null || !ObjectUtils.equal(request.method(), "GET") || !ObjectUtils.equal(url.scheme(), "https") || url.port() != 443 || !preferredHosts.contains(url.host())) {
                return chain.proceed(request);
            }
            String requestHost = request.url().host();
            List ordered;
            int index;
            synchronized (hostCache) {
                long now = ((Number) ((Function0) hostCache.clock).invoke()).longValue();
                // Duplicates are removed keeping first-seen order, and then only hosts present in
                // target are kept.
                Iterable distinctFetched = CollectionsKt.toList(new LinkedHashSet<>(fetched));
                ArrayList allowed = new ArrayList<>();
                for (Object o : distinctFetched) {
                    String host = (String) o;
                    if (((List) hostCache.target).contains(host)) {
                        allowed.add(o);
                    }
                }
                // A changed host list invalidates the remembered working host.
                if (!allowed.equals((List) hostCache.lastOrder)) {
                    // The comparison is order-sensitive, so the same hosts in a new order also
                    // clear the remembered host.
                    hostCache.preferred = null;
                    hostCache.lastOrder = allowed;
                }
                String preferred = (String) hostCache.preferred;
                // The order is the remembered host, the allowed hosts, the request's host, then
                // every target host; for example, preferred b, allowed [c,a], request a and target
                // [a,b,c] give [b,c,a,a,a,b,c], which dedupes to [b,c,a].
                List merged = CollectionsKt.plus(
                        CollectionsKt.plus(
                                CollectionsKt.plus(preferred != null ? CollectionsKt.listOf(preferred) : CollectionsKt.emptyList(), allowed),
                                requestHost),
                        (List) hostCache.target);
                Iterable distinctMerged = CollectionsKt.toList(new LinkedHashSet<>(merged));
                ArrayList candidates = new ArrayList<>();
                for (Object o : distinctMerged) {
                    String host = (String) o;
                    if (((List) hostCache.target).contains(host)) {
                        candidates.add(o);
                    }
                }
                ArrayList ready = new ArrayList<>();
                ordered = ready;
                int size = candidates.size();
                // index counts attempts in the loop below and is compared with the last position
                // in ordered.
                index = 0;
                int i = 0;
                while (i < size) {
                    Object o = candidates.get(i);
                    i++;
                    String host = (String) o;
                    Long failedAt = (Long) ((LinkedHashMap) hostCache.failedAt).get(host);
                    // A host with no entry gets Long.MIN_VALUE, so it always passes the test
                    // below.
                    long time = failedAt != null ? failedAt : Long.MIN_VALUE;
                    // For example, with now 1000 a host recorded at 1500 is skipped, while one
                    // recorded at 1000 or with no entry is kept.
                    if (time <= now) {
                        ready.add(o);
                    }
                }
                // No host is available yet: fall back to the one with the smallest recorded time.
                if (ready.isEmpty()) {
                    Iterator iterator = candidates.iterator();
                    if (!iterator.hasNext()) {
                        throw new NoSuchElementException();
                    }
                    Object best = iterator.next();
                    if (iterator.hasNext()) {
                        Long bestValue = (Long) ((LinkedHashMap) hostCache.failedAt).get((String) best);
                        long bestTime = bestValue != null ? bestValue.longValue() : Long.MIN_VALUE;
                        do {
                            Object next = iterator.next();
                            Long value = (Long) ((LinkedHashMap) hostCache.failedAt).get((String) next);
                            long time = value != null ? value : Long.MIN_VALUE;
                            // The strict > keeps the earlier-listed host on ties; for example,
                            // times [300,200,200] pick the second host.
                            if (bestTime > time) {
                                best = next;
                                bestTime = time;
                            }
                        } while (iterator.hasNext());
                    }
                    // Only this single host is attempted in that case.
                    ordered = CollectionsKt.listOf(best);
                }
            }

            // Attempts run after the lock is released, so network calls do not hold hostCache.
            Iterator iterator = ordered.iterator();
            IOException e = null;
            while (iterator.hasNext()) {
                Object o = iterator.next();
                int i2 = index + 1;
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                String host = (String) o;
                // Cancellation is checked before each attempt: a canceled call throws IOException("Canceled").
                if (chain.call().isCanceled()) {
                    Failures.ioFailure("Canceled");
                    return null;
                }
                try {
                    // Lets the IOException handler below compile when no callee declares it.
                    if (false) {
                        throw (IOException) null;
                    }
                    Request.Builder builder = request.newBuilder();
                    HttpUrl.Builder newBuilder = request.url().newBuilder();
                    // Only the host is replaced; scheme, port, path and query come from the
                    // original URL.
                    newBuilder.host(host);
                    builder.url(newBuilder.build());
                    Response response = chain.proceed(builder.build());
                    int code = response.code();
                    // Codes outside 500–599 end the loop. A 2xx response records the host as
                    // working, while other codes are returned without touching the state.
                    if (500 > code || code >= 600) {
                        if (response.isSuccessful()) {
                            synchronized (hostCache) {
                                // Clearing the host's entry and making it preferred puts it first
                                // in the next request's candidate list.
                                if (((List) hostCache.target).contains(host)) {
                                    ((LinkedHashMap) hostCache.failedAt).remove(host);
                                    hostCache.preferred = host;
                                }
                            }
                        }
                        return response;
                    }
                    // A 5xx marks the host; on the last candidate that response is returned open
                    // instead of throwing.
                    hostCache.markFailed(host);
                    if (index >= ordered.size() - 1) return response;
                    // Closed before the next attempt so its body and connection are released.
                    response.close();
                } catch (IOException e3) {
                    e = e3;
                    // A canceled call rethrows at once without marking the host.
                    if (chain.call().isCanceled()) {
                        throw e;
                    }
                    // Otherwise the host is marked and the loop moves on, keeping this exception
                    // in case it is the last one.
                    hostCache.markFailed(host);
                }
                index = i2;
            }

            // Reached only when the final attempt threw IOException, so e is that last exception;
            // the fixed message is used only when there were no candidates.
            throw e == null ? new IOException("JM 线路暂不可用，请稍后重试") : e;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
