/*
 * Checks that RequestLineParser splits a request line on @name-> directives into a URL, method,
 * body, headers and options, with GET and an empty body when there are none.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestLineParserTest {
    @Test
    public void directivesSplitTheLineIntoUrlMethodBodyHeadersAndOptions() {
        // Working through the line: the leading space is trimmed, and @post sets POST with body
        // a=1&b=2. "broken" has no colon and is dropped. @charset becomes an option, and the later
        // @get does not replace POST.
        ParsedScript parsed = RequestLineParser.parse(" https://x.example/s?q=1 @post->a=1&b=2@header->Referer: https://x.example/@header->broken@charset->gbk@get->ignored");
        assertEquals("https://x.example/s?q=1", parsed.url);
        assertEquals("POST", parsed.method);
        assertEquals("a=1&b=2", parsed.body);
        assertEquals(1, parsed.headers.size());
        assertEquals("https://x.example/", parsed.headers.get("Referer"));
        assertEquals(1, parsed.options.size());
        assertEquals("gbk", parsed.options.get("charset"));

        // Surrounding spaces are trimmed, and a line with no directives gives GET, a null body and
        // empty maps.
        ParsedScript plain = RequestLineParser.parse("  https://x.example/list  ");
        assertEquals("https://x.example/list", plain.url);
        assertEquals("GET", plain.method);
        assertNull(plain.body);
        assertTrue(plain.headers.isEmpty() && plain.options.isEmpty());
    }
}
