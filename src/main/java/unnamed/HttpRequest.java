/*
 * Holds one HTTP request: its URL, method, headers, optional body and a map of tags. toBuilder
 * copies these into a mutable BackgroundState so a changed request can be made from it, and
 * toString renders a one-line summary.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class HttpRequest {
    public final RequestBody body;
    /**
     * This is the only non-final field, and toBuilder does not carry it over.
     */
    public CallOptions callOptions;
    public final Headers headers;
    public final String method;
    public final Map tags;
    public final HttpUrl url;

    public HttpRequest(HttpUrl url, String method, Headers headers, RequestBody body, Map tags) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
        this.tags = tags;
    }

    public final BackgroundState toBuilder() {
        BackgroundState background = new BackgroundState(0);
        background.tags = new LinkedHashMap();
        background.url = this.url;
        background.method = this.method;
        background.body = this.body;
        Map tags = this.tags;
        // The tags go into a new map, so edits made through the builder never reach this request's
        // tags.
        background.tags = tags.isEmpty() ? new LinkedHashMap() : new LinkedHashMap(tags);
        background.headers = this.headers.build();
        return background;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Request{method=");
        sb.append(this.method);
        sb.append(", url=");
        sb.append(this.url);
        Headers headers = this.headers;
        // Headers and tags appear only when non-empty. For method GET, url u, headers A=b and C=d,
        // and no tags, the result is Request{method=GET, url=u, headers=[A:b, C:d]}.
        if (headers.size() != 0) {
            sb.append(", headers=[");
            Iterator it = headers.iterator();
            int i = 0;
            while (true) {
                HeaderIterator headerIterator = (HeaderIterator) it;
                if (!headerIterator.hasNext()) {
                    break;
                }
                Object next = headerIterator.next();
                int nextIndex = i + 1;
                if (i < 0) {
                    CollectionUtils.throwIndexOverflow();
                    throw null;
                }
                Pair2 pair = (Pair2) next;
                String name = (String) pair.first;
                String value = (String) pair.second;
                // A separator goes before every header except the first.
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(name);
                sb.append(':');
                sb.append(value);
                i = nextIndex;
            }
            sb.append(']');
        }
        if (!this.tags.isEmpty()) {
            sb.append(", tags=");
            sb.append(this.tags);
        }
        return sb.append('}').toString();
    }
}
