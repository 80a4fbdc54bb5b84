package unnamed;

/**
 * Rewrites a page or image URL a comic source gives before it is loaded. Rewriting rules for
 * particular hosts are not part of this code, so URLs pass as they are.
 */
public final class ImageUrlRewriter {
    private ImageUrlRewriter() {
    }

    public static String rewrite(String url) {
        return url;
    }
}
