package unnamed;

import java.io.File;

/**
 * One offline copy of an episode as DramaStore reads it from its folder: the drama and episode
 * from meta.json, the variant it was downloaded from, the folder, whether every byte is there and
 * the bytes on disk so far.
 */
public final class CacheFile {
    public final DramaSeries drama;
    public final EpisodeInfo episode;
    public final CacheRequest variant;
    public final File dir;
    public final boolean complete;
    public final long size;

    public CacheFile(DramaSeries drama, EpisodeInfo episode, CacheRequest variant, File dir, boolean complete, long size) {
        this.drama = drama;
        this.episode = episode;
        this.variant = variant;
        this.dir = dir;
        this.complete = complete;
        this.size = size;
    }
}
