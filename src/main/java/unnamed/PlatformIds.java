/*
 * Checks string ids against two formats and maps each valid id to one of two platform labels.
 * platformOf and usesHls require a valid id.
 */
package unnamed;

import kotlin.text.Regex;

public abstract class PlatformIds {
    /**
     * Kotlin Regex.matches tests the whole string: here 10 to 24 digits, and below "qm_" followed
     * by 1 to 18 digits with no leading zero.
     */
    public static final Regex NUMERIC_ID_PATTERN =
            new Regex("[0-9]{10,24}");

    public static final Regex QM_ID_PATTERN =
            new Regex("qm_[1-9][0-9]{0,17}");

    public static boolean isSameSource(
            String left,
            String right
    ) {
        left.getClass();
        // Both ids must be valid before their platforms are compared, so two invalid ids never
        // count as the same source.
        return isValidId(left)
                && isValidId(right)
                && platformOf(left).equals(platformOf(right));
    }

    public static String platformOf(String id) {
        id.getClass();

        if (!isValidId(id)) {
            Failures.requirementFailed("Failed requirement.");
            return null;
        }

        return QM_ID_PATTERN.matches(id)
                ? "qimao"
                : "hongguo";
    }

    public static boolean isValidId(String id) {
        id.getClass();

        return NUMERIC_ID_PATTERN.matches(id)
                || QM_ID_PATTERN.matches(id);
    }

    /** True for a valid "qm_" (qimao) id, whose episodes are served as HLS; hongguo ids are MP4. */
    public static boolean usesHls(String id) {
        return platformOf(id).equals("qimao");
    }
}
