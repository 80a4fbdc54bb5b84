package unnamed;

import android.util.SparseBooleanArray;

/**
 * Equality and hash code come only from the wrapped value, so wrappers around equal values act as
 * the same map key.
 */
public final class ValueWrapper {
    public final SparseKeys value;

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ValueWrapper)) {
            return false;
        }
        ValueWrapper that = (ValueWrapper) obj;
        return this.value.equals(that.value);
    }

    @Override
    public final int hashCode() {
        return this.value.hashCode();
    }

    static {
        new SparseBooleanArray();
        StateChecks.check(true);
        mx0.A(0);
    }

    public ValueWrapper(SparseKeys value) {
        this.value = value;
    }
}
