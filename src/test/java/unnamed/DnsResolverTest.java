/*
 * Checks that the resolver keeps only public IPv4 literals and accepts a DNS-over-HTTPS JSON
 * answer only when it is successful, not truncated, all public and short. answer builds that JSON
 * body as UTF-8 bytes, with a question and type-1 records for the one host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DnsResolverTest {
    private static final String HOST = "service-host.example";

    private static byte[] answer(int status, boolean truncated, String... ips) throws Exception {
        JSONArray records = new JSONArray();
        for (String ip : ips) {
            records.put(new JSONObject().put("name", HOST + ".").put("type", 1).put("data", ip));
        }
        return new JSONObject().put("Status", status).put("TC", truncated)
                .put("Question", new JSONArray().put(new JSONObject().put("name", HOST + ".").put("type", 1)))
                .put("Answer", records).toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void assertRefused(byte[] bytes) {
        try {
            DnsResolver.INSTANCE.parseDnsAnswer(bytes);
            // fail throws an AssertionError, which the catch below does not take, so an answer
            // that parses fails the test.
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void onlyPublicIpv4LiteralsAreKept() {
        assertNotNull(DnsResolver.INSTANCE.parseIpv4("11.22.33.44"));
        // Private, loopback, shared, link-local and multicast addresses are dropped, and so are
        // malformed literals: a leading zero, an octet over 255 and only three parts.
        for (String ip : new String[]{"10.1.2.3", "127.0.0.1", "192.168.1.1", "172.16.0.1", "100.64.0.1",
                "169.254.1.1", "224.0.0.1", "01.2.3.4", "256.1.1.1", "1.2.3"}) {
            assertNull(ip, DnsResolver.INSTANCE.parseIpv4(ip));
        }
    }

    @Test
    public void dohAnswersMustBeCleanAndSmall() throws Exception {
        // Three records with one address repeated give two addresses, so duplicates are merged.
        assertEquals(2, DnsResolver.INSTANCE.parseDnsAnswer(answer(0, false, "11.22.33.44", "11.22.33.45", "11.22.33.44")).size());
        // A nonzero Status, the TC flag, one private address or nine distinct records each cause
        // the whole answer to be refused rather than filtered.
        assertRefused(answer(2, false, "11.22.33.44"));
        assertRefused(answer(0, true, "11.22.33.44"));
        assertRefused(answer(0, false, "10.0.0.1"));
        assertRefused(answer(0, false, "11.0.0.1", "11.0.0.2", "11.0.0.3", "11.0.0.4", "11.0.0.5", "11.0.0.6", "11.0.0.7", "11.0.0.8", "11.0.0.9"));
    }
}
