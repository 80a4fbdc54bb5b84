/*
 * Wraps a wr value so that two wrappers are equal, and hash alike, exactly when their values are
 * equal.
 */
package unnamed;

import android.util.SparseBooleanArray;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

public final class ValueWrapper {
    public final wr value;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValueWrapper)) {
            return false;
        }
        ValueWrapper that = (ValueWrapper) obj;
        // value must be non-null; equality is delegated to wr's own equals.
        return this.value.equals(that.value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    static {
        // Runs once when the class is first loaded; nothing it creates or returns is kept.
        new SparseBooleanArray();
        Assertions.checkState(true);
        Util.intToStringMaxRadix(0);
    }

    public ValueWrapper(wr value) {
        this.value = value;
    }
}
