package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Orders the JM image hosts for ImageInterceptor from what earlier loads recorded: hosts whose last
 * attempt failed go last, the request's own host goes first among the rest, and the others follow
 * by their last load time, fastest first. Hosts without a record keep their list order.
 */
public final class ImageHostRanker {
    private final Map<String, Long> lastMillis = new HashMap<>();
    private final Set<String> failed = new HashSet<>();

    public synchronized List<String> orderedCandidates(String host, List candidates) {
        List<String> ordered = new ArrayList<>();
        for (Object candidate : candidates) {
            ordered.add((String) candidate);
        }
        ordered.sort((a, b) -> {
            int byFailure = Boolean.compare(failed.contains(a), failed.contains(b));
            if (byFailure != 0) {
                return byFailure;
            }
            int byHost = Boolean.compare(!a.equals(host), !b.equals(host));
            if (byHost != 0) {
                return byHost;
            }
            Long timeA = lastMillis.get(a);
            Long timeB = lastMillis.get(b);
            return Long.compare(timeA == null ? Long.MAX_VALUE : timeA, timeB == null ? Long.MAX_VALUE : timeB);
        });
        return ordered;
    }

    public synchronized void recordSuccess(String host, long millis) {
        failed.remove(host);
        lastMillis.put(host, millis);
    }

    public synchronized void recordFailure(String host) {
        failed.add(host);
    }
}
