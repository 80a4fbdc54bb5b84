/*
 * Static wrappers over kotlin.text.StringsKt comparisons, plus a plain concatenation; each returns
 * the Kotlin call's result unchanged.
 */
package unnamed;

import kotlin.text.StringsKt;

/** String helpers that hand on to kotlin.text.StringsKt. */
public final class StringUtils {
    private StringUtils() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    /**
     * Makes the same call as startsWith, so both give equal results for equal arguments.
     */
    public static boolean T(String text, String prefix, boolean ignoreCase) {
        return StringsKt.startsWith(text, prefix, ignoreCase);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        return StringsKt.endsWith(text, suffix, ignoreCase);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    /**
     * equalsIgnoreCase and equalsText differ only in the ignoreCase flag; StringsKt.equals counts
     * two null strings as equal.
     */
    public static boolean equalsIgnoreCase(String a, String b) {
        return StringsKt.equals(a, b, true);
    }

    public static boolean equalsText(String a, String b) {
        return StringsKt.equals(a, b, false);
    }

    /**
     * A null argument prints as "null": concat("a", null) gives "anull".
     */
    public static String concat(String a, String b) {
        return a + b;
    }
}
