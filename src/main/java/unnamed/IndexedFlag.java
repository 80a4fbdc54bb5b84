/*
 * Immutable pair of an index and a sync flag; the constructor's first argument is not stored.
 */
package unnamed;

public final class IndexedFlag {
    public final int index;
    public final boolean isSync;

    public IndexedFlag(int ignored, int i, boolean z) {
        this.index = i;
        this.isSync = z;
    }
}
