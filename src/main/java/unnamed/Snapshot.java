/*
 * Value object holding a version, an expiry value, an ordered map of origins and a digest, with
 * equality, hashing and toString over all four fields.
 */
package unnamed;

import java.util.LinkedHashMap;

public final class Snapshot {
    public final String digest;
    public final LinkedHashMap origins;
    public final long expires;
    public final long version;

    public Snapshot(long version, long expires, LinkedHashMap origins, String digest) {
        this.version = version;
        this.expires = expires;
        this.origins = origins;
        this.digest = digest;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Snapshot)) {
            return false;
        }
        Snapshot snapshot = (Snapshot) obj;
        // digest and origins must be non-null, because equals and hashCode call methods on them
        // directly.
        if (this.version == snapshot.version && this.expires == snapshot.expires && this.origins.equals(snapshot.origins) && this.digest.equals(snapshot.digest)) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Folds with 31: ((version hash * 31 + expires hash) * 31 + origins hash) * 31 + digest
        // hash.
        return this.digest.hashCode() + ((this.origins.hashCode() + ((Long.hashCode(this.expires) + (Long.hashCode(this.version) * 31)) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "Snapshot(version=" + this.version + ", expires=" + this.expires + ", origins=" + this.origins + ", digest=" + this.digest + ")";
    }
}
