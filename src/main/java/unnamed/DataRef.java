package unnamed;

/**
 * A probed video source ready for the player: the source, the container MIME type the probe found
 * and the byte length. Closing it closes the source.
 */
public final class DataRef {
    public final VideoSource source;
    public final String mimeType;
    public final long size;

    public DataRef(VideoSource source, String mimeType, long size) {
        this.source = source;
        this.mimeType = mimeType;
        this.size = size;
    }

    public void close() {
        source.close();
    }
}
