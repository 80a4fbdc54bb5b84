/*
 * Serializable box for a single outcome value, where an ij0 value stands for a failure:
 * exceptionOrNull returns its k field, toString prints it unchanged, and any other value prints as
 * Success(value).
 */
package unnamed;

import java.io.Serializable;

public final class Result implements Serializable {

    public final Object value;

    public Result(Object value) {
        this.value = value;
    }

    public static final Throwable exceptionOrNull(Object result) {
        if (result instanceof ij0) {
            return ((ij0) result).k;
        }
        return null;
    }

    @Override
    public final boolean equals(Object o) {
        return o instanceof Result && m20.d(this.value, ((Result) o).value);
    }

    @Override
    public final int hashCode() {
        // Uses the boxed value's hash, with 0 for null; equality compares the values through
        // m20.d.
        return this.value == null ? 0 : this.value.hashCode();
    }

    @Override
    public final String toString() {
        return this.value instanceof ij0 ? this.value.toString() : "Success(" + this.value + ')';
    }
}
