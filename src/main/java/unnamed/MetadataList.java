/*
 * Wraps a list of metadata entries in an ImmutableList via copyOf; a static block runs setup calls
 * when the class loads.
 */
package unnamed;

import java.util.List;

public final class MetadataList {
    public static final int DEFAULT_FLAG = 0;
    static {
        ImmutableListInfo immutableListInfo = ImmutableList.l;
        new MetadataList(ArrayBackedList.EMPTY);
        AndroidVersion.ensureSupported(0);
        AndroidVersion.ensureSupported(1);
    }
    public final ImmutableList entries;

    public MetadataList(List entries) {
        this.entries = ImmutableList.copyOf(entries);
    }

}
