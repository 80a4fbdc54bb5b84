package unnamed;

import java.util.List;
import kotlin.text.StringsKt;

/**
 * String outlines that hand on to kotlin.text.StringsKt. A trailing int argument is the default-
 * argument mask of the Kotlin call and is ignored.
 */
public final class TextUtil {
    private TextUtil() {
    }

    public static boolean containsText(CharSequence text, CharSequence other, boolean ignoreCase) {
        return StringsKt.contains(text, other, ignoreCase);
    }

    public static boolean containsChar(CharSequence text, char c) {
        return StringsKt.contains(text, c, false);
    }

    public static boolean endsWithChar(CharSequence text, char c) {
        return StringsKt.endsWith(text, c, false);
    }

    public static List<String> split(CharSequence text, char[] delimiters, int mask) {
        return StringsKt.split(text, delimiters, false, 0);
    }

    public static String removeSuffix(String text, CharSequence suffix) {
        return StringsKt.removeSuffix(text, suffix);
    }

    public static boolean isBlank(CharSequence text) {
        return StringsKt.isBlank(text);
    }
}
