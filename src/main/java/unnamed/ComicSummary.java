/*
 * Holds one comic search hit as final fields, each set once by the constructor.
 */
package unnamed;

/** One search result of a comic source; source is "venera:<source key>". */
public final class ComicSummary {
    public final String id;
    public final String title;
    public final String subTitle;
    public final String source;
    public final String cover;
    public final String description;
    public final String extra;

    /**
     * No argument is checked, so a null is stored as it is.
     */
    public ComicSummary(String id, String title, String subTitle, String source, String cover, String description, String extra) {
        this.id = id;
        this.title = title;
        this.subTitle = subTitle;
        this.source = source;
        this.cover = cover;
        this.description = description;
        this.extra = extra;
    }
}
