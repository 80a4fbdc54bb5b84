package unnamed;

import android.content.Context;

public final class MediaUtils {
    private MediaUtils() {
    }

    /**
     * Called after an offline copy is deleted. Online playback reads through CachedVideoSource's
     * in-memory pages and offline copies live only in their own folders, so this version keeps no
     * disk cache of drama media that could still hold the deleted episode: nothing to clear.
     */
    public static void clearDiskCache(Context context) {
    }
}
