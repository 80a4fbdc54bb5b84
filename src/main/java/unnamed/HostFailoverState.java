package unnamed;

import java.util.LinkedHashMap;
import java.util.List;

import kotlin.jvm.functions.Function0;

/**
 * The host state HostFailoverInterceptor shares between requests: the listed hosts, a clock in
 * milliseconds, the time until which each failed host is skipped, the last fetched order and the
 * host that last succeeded. Guarded by its own lock.
 */
public final class HostFailoverState {
    /** How long a failed host is skipped while other hosts are ready. */
    public static final long FAILURE_COOLDOWN_MS = 60_000L;

    public List target;
    public Function0 clock;
    public LinkedHashMap failedAt;
    public List lastOrder;
    public String preferred;

    /** Skips a host that is still listed until the cooldown has passed. */
    public synchronized void markFailed(String host) {
        if (target.contains(host)) {
            long now = ((Number) clock.invoke()).longValue();
            failedAt.put(host, now + FAILURE_COOLDOWN_MS);
        }
    }
}
