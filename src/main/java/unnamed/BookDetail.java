package unnamed;

import java.util.List;

/** A book and its table of contents (ContentInfo chapters in reading order). */
public final class BookDetail {
    public final BookInfo book;
    public final List chapters;

    public BookDetail(BookInfo book, List chapters) {
        this.book = book;
        this.chapters = chapters;
    }
}
