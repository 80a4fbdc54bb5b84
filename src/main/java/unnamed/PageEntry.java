package unnamed;

/**
 * One page kept by ComicImporter: its file name in the output directory, its size, its CRC32 and
 * the normalized path of the archive entry it came from.
 */
public final class PageEntry {
    public final String name;
    public final long size;
    public final long crc;
    public final String origin;

    public PageEntry(String name, long size, long crc, String origin) {
        this.name = name;
        this.size = size;
        this.crc = crc;
        this.origin = origin;
    }
}
