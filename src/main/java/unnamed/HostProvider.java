package unnamed;

import java.util.List;

import kotlin.collections.CollectionsKt;

/**
 * The host order fetched for the JM pool. Nothing in this version fetches one, so the order is
 * empty and HostFailoverInterceptor falls back to the remembered host, the request host and the
 * listed hosts.
 */
public final class HostProvider {
    private HostProvider() {
    }

    public static List fetch() {
        return CollectionsKt.emptyList();
    }
}
