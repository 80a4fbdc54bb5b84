package unnamed;

/** One chapter of a book or comic: its id, its position in the chapter list and its title. */
public final class ContentInfo {
    public final String id;
    public final int order;
    public final String title;

    public ContentInfo(String id, int order, String title) {
        this.id = id;
        this.order = order;
        this.title = title;
    }
}
