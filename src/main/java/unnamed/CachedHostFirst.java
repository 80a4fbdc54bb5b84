package unnamed;

import java.util.Comparator;

import okhttp3.HttpUrl;

/** Orders candidate URLs so those on the cached host come first; the rest keep their order. */
public final class CachedHostFirst implements Comparator<HttpUrl> {
    public final String host;

    public CachedHostFirst(String host) {
        this.host = host;
    }

    @Override
    public final int compare(HttpUrl a, HttpUrl b) {
        return Boolean.compare(!a.host().equals(this.host), !b.host().equals(this.host));
    }
}
