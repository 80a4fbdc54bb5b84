package unnamed;

import java.util.List;

import okhttp3.Request;

/** Which requests ImageInterceptor handles: HTTPS GETs to a JM image host it did not build itself. */
public final class PolicyUtils {
    public static final List entries = JmHostSource.imageHosts;

    private PolicyUtils() {
    }

    public static boolean isHandled(Request request) {
        return request.tag(ScopeKey.class) == null
                && "GET".equals(request.method())
                && request.isHttps()
                && entries.contains(request.url().host());
    }
}
