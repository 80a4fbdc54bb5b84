package unnamed;

import java.util.Comparator;

/** Orders offline copies by drama title, then by episode number. */
public final class DramaComparator implements Comparator<CacheFile> {
    @Override
    public int compare(CacheFile a, CacheFile b) {
        int byTitle = a.drama.title.compareTo(b.drama.title);
        return byTitle != 0 ? byTitle : Integer.compare(a.episode.number, b.episode.number);
    }
}
