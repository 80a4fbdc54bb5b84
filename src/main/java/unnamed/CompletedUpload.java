package unnamed;

/**
 * A file the LAN transfer server received whole: its upload id, the name the client gave, its size
 * in bytes and the path it was published under.
 */
public final class CompletedUpload {
    public final String id;
    public final String name;
    public final long size;
    public final String path;

    public CompletedUpload(String id, String name, long size, String path) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.path = path;
    }
}
