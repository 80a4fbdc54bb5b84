package unnamed;

/**
 * A book as a MyACG source describes it: its id, name, author, summary, a number the engine
 * always sets to 0, the last update text and the cover URL.
 */
public final class BookInfo {
    public final String id;
    public final String name;
    public final String author;
    public final String summary;
    public final int extra;
    public final String lastUpdateTime;
    public final String cover;

    public BookInfo(String id, String name, String author, String summary, int extra, String lastUpdateTime, String cover) {
        this.id = id;
        this.name = name;
        this.author = author;
        this.summary = summary;
        this.extra = extra;
        this.lastUpdateTime = lastUpdateTime;
        this.cover = cover;
    }
}
