/*
 * Holds a media3 Format together with a time in microseconds and a speed factor, all set once in
 * the constructor.
 */
package unnamed;

import androidx.media3.common.Format;

public final class ChunkInfo {
    public final Format format;
    public final long timeUs;
    public final float speed;

    public ChunkInfo(Format format, long timeUs, float speed, boolean flag, long extra) {
        this.format = format;
        this.timeUs = timeUs;
        this.speed = speed;
    }
}
