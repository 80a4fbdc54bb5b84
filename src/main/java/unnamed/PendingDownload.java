/*
 * Value object for one pending download: fixed id, name and size, plus a mutable offset. equals,
 * hashCode and toString all include the offset, so advancing it changes both equality and hash.
 */
package unnamed;

public final class PendingDownload {
    public final String id;
    public final String name;
    public final long size;
    /**
     * Starts at 0. Changing it while the object is a key in a HashMap or HashSet leaves the entry
     * filed under its old hash.
     */
    public long offset;

    /**
     * Size comes first in the parameter list, ahead of id and name.
     */
    public PendingDownload(long size, String id, String name) {
        this.id = id;
        this.name = name;
        this.size = size;
        this.offset = 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            if (obj instanceof PendingDownload) {
                PendingDownload pd = (PendingDownload) obj;
                // Strings are compared with equals and the longs with ==, so two downloads
                // differing only in offset are not equal.
                boolean result = (this.id.equals(pd.id)) && (this.name.equals(pd.name)) && this.size == pd.size && this.offset == pd.offset;
                if (result) {
                    return true;
                }
            }

            return false;
        } else {
            return true;
        }
    }

    @Override
    public final int hashCode() {
        // Folds the fields in the order id, name, size, offset, multiplying by 31 between steps;
        // StringFormat.combine mixes the name into id.hashCode()*31.
        int combined = StringFormat.combine(this.id.hashCode() * 31, 31, this.name);
        int withSize = (Long.hashCode(this.size) + combined) * 31;
        return Long.hashCode(this.offset) + withSize;
    }

    @Override
    public final String toString() {
        long offset = this.offset;
        return "Pending(id=" + this.id + ", name=" + this.name + ", size=" + this.size + ", offset=" + offset + ")";
    }
}
