package unnamed;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.List;

import okhttp3.Dns;

/**
 * The name lookup of the short-drama media clients (DownloadUtil, HlsUtils). The host names in the
 * system property h2read.media.hosts (separated by commas) resolve to this machine's loopback
 * address, so runs and tests serve the allowed CDN hosts from here; every other name, and every
 * name without the setting, resolves as the system does. The allow-list and the HTTPS rule of the
 * callers stay as they are.
 */
public final class MediaHostDns implements Dns {
    public static final MediaHostDns INSTANCE = new MediaHostDns();

    @Override
    public List<InetAddress> lookup(String host) throws UnknownHostException {
        for (String name : System.getProperty("h2read.media.hosts", "").split(",")) {
            if (name.trim().equalsIgnoreCase(host)) {
                return Collections.singletonList(InetAddress.getLoopbackAddress());
            }
        }
        return Dns.SYSTEM.lookup(host);
    }
}
