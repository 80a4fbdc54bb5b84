package unnamed;

import javax.net.ssl.SSLSocket;

public interface SocketAdapter {
    boolean matchesSocket(SSLSocket socket);

    /**
     * Declared to throw the checked NoSuchMethodException, so callers must handle or declare it.
     */
    TlsSocketAdapter openTlsAdapter(SSLSocket socket) throws NoSuchMethodException;
}
