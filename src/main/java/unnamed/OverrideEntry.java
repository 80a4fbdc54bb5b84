package unnamed;

/** Book fields that fill the blank fields of a MyACG book with the same key. */
public final class OverrideEntry {
    public final String key;
    public final String name;
    public final String author;
    public final String summary;
    public final String cover;

    public OverrideEntry(String key, String name, String author, String summary, String cover) {
        this.key = key;
        this.name = name;
        this.author = author;
        this.summary = summary;
        this.cover = cover;
    }
}
