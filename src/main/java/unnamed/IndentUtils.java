/*
 * Two static text helpers that split text into lines, drop a blank first and last line, adjust the
 * start of each remaining line and join the results with JoinUtils into a builder sized to the
 * input length. removeCommonIndent measures the leading whitespace of every non-blank line and
 * strips the smallest such count from all kept lines; stripMarginPrefix removes leading whitespace
 * plus a "|" from each kept line that has one. Neither keeps state between calls.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class IndentUtils extends FontUtils {
    /**
     * Example: lines "", "    a", "      b", "" give indents 4 and 6, minimum 4; the blank ends
     * are dropped and the joined lines are "a" and "  b".
     */
    public static String removeCommonIndent(String text) {
        List lines = TextUtils2.lines(text);
        ArrayList nonBlankLines = new ArrayList<>();
        for (Object line : lines) {
            if (!TextUtils2.isBlank((String) line)) {
                nonBlankLines.add(line);
            }
        }
        // One indent per non-blank line, counting leading characters that CharUtils treats as
        // whitespace.
        ArrayList indents = new ArrayList<>(CollectionUtil.initialCapacity(nonBlankLines));
        int count = nonBlankLines.size();
        for (int lineIndex = 0; lineIndex < count; lineIndex++) {
            String line = (String) nonBlankLines.get(lineIndex);
            int length = line.length();
            int indent = 0;
            while (true) {
                if (indent >= length) {
                    indent = -1;
                    break;
                }
                if (!CharUtils.isWhitespaceChar(line.charAt(indent))) {
                    break;
                }
                indent++;
            }
            // A line made only of whitespace counts its whole length as indent.
            if (indent == -1) {
                indent = line.length();
            }
            indents.add(Integer.valueOf(indent));
        }
        Iterator iterator = indents.iterator();
        Comparable minIndent;
        if (!iterator.hasNext()) {
            minIndent = null;
        } else {
            minIndent = (Comparable) iterator.next();
            while (iterator.hasNext()) {
                Comparable candidate = (Comparable) iterator.next();
                if (minIndent.compareTo(candidate) > 0) {
                    minIndent = candidate;
                }
            }
        }
        Integer num = (Integer) minIndent;
        // With no non-blank lines there is no minimum and nothing is removed.
        int minCommonIndent = num != null ? num.intValue() : 0;
        int length = text.length();
        lines.size();
        int lastIndex = lines.size() - 1;
        ArrayList trimmedLines = new ArrayList<>();
        int index = 0;
        for (Object item : lines) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt2.throwIndexOverflow();
                throw null;
            }
            String line = (String) item;
            String trimmed;
            // Blank first and last lines are dropped.
            if (index != 0 && index != lastIndex || !TextUtils2.isBlank(line)) {
                if (minCommonIndent < 0) {
                    Failures.fail(StringFormat.format("Requested character count ", minCommonIndent, " is less than zero."));
                    return null;
                }
                // Lines shorter than the common indent, such as blank middle lines, become empty
                // instead of failing in substring.
                int lineLength = line.length();
                if (minCommonIndent <= lineLength) {
                    lineLength = minCommonIndent;
                }
                trimmed = line.substring(lineLength);
            } else {
                trimmed = null;
            }
            if (trimmed != null) {
                trimmedLines.add(trimmed);
            }
            index = nextIndex;
        }
        StringBuilder builder = new StringBuilder(length);
        JoinUtils.joinTo(trimmedLines, builder);
        return builder.toString();
    }

    /**
     * Handles the blank ends like removeCommonIndent, but each kept line is treated alone: leading
     * whitespace followed by "|" is removed together with the "|". Example: "  |foo" becomes
     * "foo", while "  bar" and an all-whitespace middle line stay as they are.
     */
    public static String stripMarginPrefix(String text) {
        if (TextUtils2.isBlank("|")) {
            Failures.argument("marginPrefix must be non-blank string.");
            return null;
        }
        List lines = TextUtils2.lines(text);
        int length = text.length();
        lines.size();
        int lastIndex = lines.size() - 1;
        ArrayList strippedLines = new ArrayList<>();
        int index = 0;
        for (Object item : lines) {
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt2.throwIndexOverflow();
                throw null;
            }
            String line = (String) item;
            // Blank first and last lines are dropped.
            if (index != 0 && index != lastIndex || !TextUtils2.isBlank(line)) {
                int lineLength = line.length();
                int firstNonWhitespace = 0;
                while (true) {
                    // firstNonWhitespace ends as -1 for a line of only whitespace, which then
                    // keeps the line unchanged.
                    if (firstNonWhitespace >= lineLength) {
                        firstNonWhitespace = -1;
                        break;
                    }
                    if (!CharUtils.isWhitespaceChar(line.charAt(firstNonWhitespace))) {
                        break;
                    }
                    firstNonWhitespace++;
                }
                String stripped;
                // startsWithAt checks for "|" exactly at the first non-whitespace index, not
                // anywhere later in the line.
                if (firstNonWhitespace == -1 || !StringUtils.startsWithAt(firstNonWhitespace, line, "|", false)) {
                    stripped = null;
                } else {
                    stripped = line.substring("|".length() + firstNonWhitespace);
                }
                // A line without the prefix is kept whole, including its leading whitespace.
                if (stripped != null) {
                    line = stripped;
                }
            } else {
                line = null;
            }
            if (line != null) {
                strippedLines.add(line);
            }
            index = nextIndex;
        }
        StringBuilder builder = new StringBuilder(length);
        JoinUtils.joinTo(strippedLines, builder);
        return builder.toString();
    }
}
