/*
 * Static wrappers over kotlin.text.StringsKt for testing, searching, cutting, splitting and
 * trimming strings, plus a null-aware emptiness check. Several pairs of methods share one body and
 * so give the same result.
 */
package unnamed;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * String helpers that hand on to kotlin.text.StringsKt. A trailing int argument is the default-
 * argument mask of the Kotlin call and is ignored.
 */
public final class TextUtils2 {
    private TextUtils2() {
    }

    /**
     * Null counts as empty but whitespace does not, so isEmpty(" ") is false while isBlank(" ") is
     * true.
     */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }

    public static boolean contains(CharSequence text, CharSequence other) {
        return StringsKt.contains(text, other, false);
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean containsChar(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean hasChar(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean startsWithChar(CharSequence text, char c) {
        return StringsKt.startsWith(text, c, false);
    }

    /**
     * The mask argument is unused; the result is -1 when other does not occur at or after
     * startIndex.
     */
    public static int indexOf(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }

    public static int indexOfText(CharSequence text, String other, int startIndex, boolean ignoreCase, int mask) {
        return StringsKt.indexOf(text, other, startIndex, ignoreCase);
    }

    public static int indexOfChar(CharSequence text, char c, int startIndex, int mask) {
        return StringsKt.indexOf(text, c, startIndex, false);
    }

    public static String removePrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    /**
     * Same call as removePrefix: text comes back unchanged unless it starts with prefix, so
     * removeCommonPrefix("ab.txt", "ab") gives ".txt".
     */
    public static String removeCommonPrefix(String text, CharSequence prefix) {
        return StringsKt.removePrefix(text, prefix);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    /**
     * Case-sensitive, with no limit on parts; adjacent delimiters leave empty strings, so
     * split("a,,b", {","}) gives [a, , b].
     */
    public static List<String> split(CharSequence text, String[] delimiters) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static List<String> split(CharSequence text, char[] delimiters, int mask) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    /**
     * A missing delimiter returns the whole text: substringAfter("a=b", '=') is "b", while
     * substringAfter("ab", '=') is "ab".
     */
    public static String substringAfter(String text, char delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    public static String substringAfter(String text, String delimiter) {
        return StringsKt.substringAfter(text, delimiter, text);
    }

    public static String substringAfterLast(String text, char delimiter, String missing) {
        return StringsKt.substringAfterLast(text, delimiter, missing);
    }

    public static String substringBefore(String text, char delimiter) {
        return StringsKt.substringBefore(text, delimiter, text);
    }

    /**
     * A negative n throws IllegalArgumentException; an n past the length returns the whole text.
     */
    public static String take(String text, int n) {
        return StringsKt.take(text, n);
    }

    public static String truncate(String text, int n) {
        return StringsKt.take(text, n);
    }

    /**
     * Trims by Kotlin's Char.isWhitespace, so results can differ from Java's String.trim.
     */
    public static String trim(String text) {
        return StringsKt.trim((CharSequence) text).toString();
    }

    public static CharSequence trim(CharSequence text) {
        return StringsKt.trim(text);
    }

    /**
     * Removes every leading and trailing c, not just one: trimChar("--a--", '-') gives "a".
     */
    public static String trimChar(String text, char c) {
        return StringsKt.trim(text, new char[]{c});
    }

    /**
     * Cuts only at the end: trimEnd("a//", '/') gives "a".
     */
    public static String trimEnd(String text, char c) {
        return StringsKt.trimEnd(text, new char[]{c});
    }

    public static String cleanName(String text) {
        return StringsKt.trim((CharSequence) text).toString();
    }
}
