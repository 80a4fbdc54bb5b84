package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The JM host pools: HostFailoverInterceptor routes API requests over apiHosts, which the jm
 * source script is given too, and ImageInterceptor routes image requests over imageHosts. The
 * hosts are not part of this code. They come from the system properties h2read.jm.hosts and
 * h2read.jm.imageHosts (host names separated by commas); a pool is empty without its property.
 */
public final class JmHostSource {
    public static final List<String> apiHosts = parse(System.getProperty("h2read.jm.hosts", ""));
    public static final List<String> imageHosts = parse(System.getProperty("h2read.jm.imageHosts", ""));

    private JmHostSource() {
    }

    private static List<String> parse(String value) {
        List<String> hosts = new ArrayList<>();
        for (String host : value.split(",")) {
            if (!host.trim().isEmpty()) {
                hosts.add(host.trim());
            }
        }
        return Collections.unmodifiableList(hosts);
    }
}
