/*
 * Maps any signed comparison result onto one of three sc constants: negative to b, positive to c
 * and zero to a. Each overridden comparator converts its inputs into that form through fromSign.
 */
package unnamed;

import java.util.Comparator;

public final class ComparisonOrder extends sc {
    public static sc fromSign(int i) {
        if (i < 0) {
            return b;
        }
        if (i > 0) {
            return c;
        }
        return a;
    }

    @Override
    public final sc a(int i, int i2) {
        return fromSign(Integer.compare(i, i2));
    }

    @Override
    public final sc b(Object obj, Object obj2, Comparator comparator) {
        return fromSign(comparator.compare(obj, obj2));
    }

    @Override
    public final sc c(boolean z, boolean z2) {
        return fromSign(Boolean.compare(z, z2));
    }

    @Override
    public final sc d(boolean z, boolean z2) {
        // The arguments are swapped, so true ranks first. For example, d(true, false) computes
        // Boolean.compare(false, true) = -1, which maps to b.
        return fromSign(Boolean.compare(z2, z));
    }

    @Override
    public final int e() {
        return 0;
    }
}
