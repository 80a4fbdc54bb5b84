package unnamed;

import java.util.Set;

/**
 * What a signed update document says about one download URL: the expected lowercase SHA-256 of
 * the file and the origins a redirect may lead to.
 */
public final class DownloadTarget {
    public final String sha256;
    public final Set allowedPaths;

    public DownloadTarget(String sha256, Set allowedPaths) {
        this.sha256 = sha256;
        this.allowedPaths = allowedPaths;
    }
}
