package unnamed;

/** Set by FileScanner when a match beyond the 50 entries of a page exists. */
public final class ResultHolder {
    public boolean hasMore;
}
