/*
 * ProxySelector that sends every connection direct: for any non-null URI it returns a list holding
 * only Proxy.NO_PROXY. One shared instance is kept in INSTANCE.
 */
package unnamed;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;
import kotlin.collections.CollectionsKt;

public final class NoProxySelector extends ProxySelector {
    public static final NoProxySelector INSTANCE = new NoProxySelector();

    /**
     * Does nothing, since there is no proxy to mark as failed.
     */
    @Override // java.net.ProxySelector
    public final void connectFailed(URI uri, SocketAddress socketAddress, IOException e) {
    }

    @Override // java.net.ProxySelector
    public final List select(URI uri) {
        if (uri != null) {
            return CollectionsKt.listOf(Proxy.NO_PROXY);
        }
        // A null URI throws IllegalArgumentException.
        Failures.fail("uri must not be null");
        return null;
    }
}
