package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The JM API host pool: HostFailoverInterceptor routes over it and the jm source script is given
 * it. The hosts are not part of this code. They come from the system property h2read.jm.hosts
 * (host names separated by commas), and the pool is empty without it.
 */
public final class JmHostSource {
    public static final List<String> apiHosts = parse(System.getProperty("h2read.jm.hosts", ""));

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
