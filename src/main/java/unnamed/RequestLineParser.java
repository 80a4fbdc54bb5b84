/*
 * Parses a one-line request script. The leading text is the URL, and markers of the form @name->
 * start directives whose values run up to the next marker. The result is a ParsedScript holding
 * the URL, method, body, a header map and a map of other options. Only the names in
 * DIRECTIVE_PATTERN are recognized; any other @ text stays in the value before it.
 */
package unnamed;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.ranges.IntRange;
import kotlin.sequences.SequencesKt;
import kotlin.text.MatchResult;
import kotlin.text.Regex;

public abstract class RequestLineParser {
    public static final Regex DIRECTIVE_PATTERN = new Regex("@(post|get|header|enableFrameSource|imageWidth|imageHeight|imageDecoderFunctionName|charset)->");

    public static ParsedScript parse(String content) {
        List matches = SequencesKt.toList(DIRECTIVE_PATTERN.findAll(content, 0));
        // With no directives, the whole trimmed text is the URL. For "u @post->k=v@header->A: b"
        // the URL is "u", the method POST, the body "k=v" and the headers {A=b}.
        String url = TextUtils2.trim(matches.isEmpty() ? content : content.substring(0, ((MatchResult) matches.get(0)).getRange().getFirst())).toString();
        LinkedHashMap headers = new LinkedHashMap();
        LinkedHashMap options = new LinkedHashMap();
        Iterator it = matches.iterator();
        int index = 0;
        // Only a post directive changes the method; a later get does not change it back to GET.
        String method = "GET";
        String body = null;
        while (it.hasNext()) {
            Object next = it.next();
            int nextIndex = index + 1;
            if (index < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            MatchResult match = (MatchResult) next;
            int valueStart = match.getRange().getLast() + 1;
            // The value of a directive runs until the next directive or the end of the text.
            MatchResult nextMatch = (MatchResult) CollectionsKt.getOrNull(matches, nextIndex);
            IntRange nextRange;
            int valueEnd;
            if (nextMatch != null && (nextRange = nextMatch.getRange()) != null) {
                valueEnd = nextRange.getFirst();
            } else {
                valueEnd = content.length();
            }
            String value = content.substring(valueStart, valueEnd);
            String directive = (String) match.getGroupValues().get(1);
            switch (directive.hashCode()) {
                case -1221270899:
                    if (directive.equals("header")) {
                        // A header needs a colon after at least one character. A value with no
                        // colon, or one that starts with a colon, is dropped. Name and value are
                        // trimmed, and a repeated name keeps its last value.
                        int colon = TextUtils2.indexOfChar(value, ':', 0, 6);
                        if (colon > 0) {
                            String name = TextUtils2.trim(value.substring(0, colon)).toString();
                            headers.put(name, TextUtils2.trim(value.substring(colon + 1)).toString());
                            break;
                        }
                    } else {
                        options.put(directive, value);
                        break;
                    }
                    break;
                case 102230:
                    if (directive.equals("get")) {
                        break;
                    } else {
                        options.put(directive, value);
                        break;
                    }
                case 3446944:
                    if (directive.equals("post")) {
                        method = "POST";
                        // The body is kept untrimmed, so spaces before the next marker stay in it;
                        // a later post replaces an earlier body.
                        body = value;
                        break;
                    } else {
                        options.put(directive, value);
                        break;
                    }
                default:
                    // Other directives are stored under their own name with the raw value; a
                    // repeated directive overwrites the earlier one.
                    options.put(directive, value);
                    break;
            }
            index = nextIndex;
        }
        return new ParsedScript(url, method, body, headers, options);
    }
}
