package unnamed;

import java.util.List;

/** The JM image hosts an image request may be sent to. */
public final class SourceHosts {
    private SourceHosts() {
    }

    public static List candidates() {
        return JmHostSource.imageHosts;
    }
}
