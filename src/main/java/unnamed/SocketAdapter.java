/*
 * Matches SSL sockets and opens the OkHttp TLS adapter for a matched socket.
 */
package unnamed;

import javax.net.ssl.SSLSocket;

public interface SocketAdapter {
    boolean matchesSocket(SSLSocket socket);

    okhttp3.internal.platform.android.SocketAdapter openTlsAdapter(SSLSocket socket) throws NoSuchMethodException;
}
