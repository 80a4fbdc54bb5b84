package unnamed;

/** A comic's details as a source gives them: id, title, author, introduction and cover URL. */
public final class ComicInfo {
    public final String id;
    public final String title;
    public final String author;
    public final String intro;
    public final int chapterCount;
    public final String updateTime;
    public final String cover;

    public ComicInfo(String id, String title, String author, String intro, int chapterCount, String updateTime, String cover) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.intro = intro;
        this.chapterCount = chapterCount;
        this.updateTime = updateTime;
        this.cover = cover;
    }
}
