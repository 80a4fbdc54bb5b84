/*
 * Static, stateless helpers that join their arguments in order into one string, or fold a string
 * into a running hash.
 */
package unnamed;

/** R8 string-concatenation and hash-combining outlines. */
public final class StringFormat {
    private StringFormat() {
    }

    /**
     * A null argument becomes "null": concat(null, 1) gives "null1".
     */
    public static String concat(Object a, Object b) {
        return String.valueOf(a) + b;
    }

    /**
     * Every three-argument method below shares this body and gives the same result.
     */
    public static String concat(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String join(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String joinPath(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String format(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String k(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    public static String r(Object a, Object b, Object c) {
        return String.valueOf(a) + b + c;
    }

    /** (hash + String.hashCode(value)) * multiplier, as a data class folds its fields. */
    public static int combine(int hash, int multiplier, String value) {
        // A null value throws NullPointerException, and int overflow wraps. Example: combine(1,
        // 31, "a") = (1 + 97) * 31 = 3038.
        return (hash + value.hashCode()) * multiplier;
    }
}
