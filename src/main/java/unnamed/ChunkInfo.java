package unnamed;

/**
 * flag and extra are accepted but not stored.
 */
public final class ChunkInfo {
    public final TrackFormat format;
    public final long timeUs;
    public final float speed;

    public ChunkInfo(TrackFormat format, long timeUs, float speed, boolean flag, long extra) {
        this.format = format;
        this.timeUs = timeUs;
        this.speed = speed;
    }
}
