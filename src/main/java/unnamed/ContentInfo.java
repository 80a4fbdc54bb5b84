package unnamed;

/** One chapter of a comic or book: its id (key or URL), its position in the list and its title. */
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
