/*
 * Pairs a key with a FlagSet builder and two state flags. equals and hashCode use only the key, so
 * holders with the same key match in sets and maps whatever their builder or flags hold.
 */
package unnamed;

import androidx.media3.common.FlagSet;

public final class KeyedHolder {
    public final Object key;
    public FlagSet.Builder delegate;
    public boolean pending;
    public boolean released;

    public KeyedHolder(Object obj) {
        this.key = obj;
        this.delegate = new FlagSet.Builder();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || KeyedHolder.class != obj.getClass()) {
            return false;
        }
        // A null key throws NullPointerException here and in hashCode.
        return this.key.equals(((KeyedHolder) obj).key);
    }

    @Override
    public final int hashCode() {
        return this.key.hashCode();
    }
}
