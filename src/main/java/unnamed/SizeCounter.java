package unnamed;

/** Matches counted so far by FileScanner while FileImporter.listPage walks a directory. */
public final class SizeCounter {
    public long count;
}
