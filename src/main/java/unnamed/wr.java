/*
 * Wraps a SparseBooleanArray so that instances compare and hash by its contents, choosing how to
 * compare by Util.SDK_INT.
 */
package unnamed;

import android.util.SparseBooleanArray;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

public final class wr {
    public final SparseBooleanArray a;

    public wr(SparseBooleanArray sparseBooleanArray) {
        this.a = sparseBooleanArray;
    }

    /**
     * Returns the key stored at position i, after Assertions.checkIndex confirms that 0 <= i <
     * size.
     */
    public final int a(int i) {
        SparseBooleanArray array = this.a;
        Assertions.checkIndex(i, 0, array.size());
        return array.keyAt(i);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof wr)) {
            return false;
        }
        wr other = (wr) obj;
        SparseBooleanArray array = this.a;
        int size = array.size();
        int sdkInt = Util.SDK_INT;
        SparseBooleanArray otherArray = other.a;
        // Older platform versions are compared key by key
        if (sdkInt < 24) {
            // Below SDK 24 only the sizes and the keys in position order are compared; the boolean
            // values are not, so {3:true} equals {3:false}.
            if (size != otherArray.size()) {
                return false;
            }
            for (int i = 0; i < array.size(); i++) {
                if (a(i) != other.a(i)) {
                    return false;
                }
            }
            return true;
        }
        return array.equals(otherArray);
    }

    @Override
    public final int hashCode() {
        int sdkInt = Util.SDK_INT;
        SparseBooleanArray array = this.a;
        // Below SDK 24 the hash starts at the size and folds in each key by 31; the keys {3, 5}
        // give 2, then 65, then 2020.
        if (sdkInt < 24) {
            int hash = array.size();
            for (int i = 0; i < array.size(); i++) {
                hash = hash * 31 + a(i);
            }
            return hash;
        }
        return array.hashCode();
    }
}
