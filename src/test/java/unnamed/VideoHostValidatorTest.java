/*
 * Tests of VideoHostValidator.parseAllowedUrl, which returns the parsed URL or throws
 * IllegalArgumentException. Only HTTPS URLs on subdomains of the listed host pass, without a port,
 * query, user info or spaces. Two CDN host patterns pass only when the second argument is true.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class VideoHostValidatorTest {
    private static void assertRejected(String url, boolean allowCdnHosts) {
        try {
            VideoHostValidator.parseAllowedUrl(url, allowCdnHosts);
            fail("accepted " + url);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void acceptsOnlyHttpsSubdomainsOfTheListedHostsAndCdnsOnRequest() {
        assertEquals("v3.fqnovelvod.com", VideoHostValidator.parseAllowedUrl("https://v3.fqnovelvod.com/a.mp4", false).host());
        // The bare domain is refused, as is a label that only ends with the domain name, so
        // matching is by whole subdomain.
        assertRejected("https://fqnovelvod.com/a.mp4", false);
        assertRejected("https://v3.evilfqnovelvod.com/a.mp4", false);
        assertRejected("http://v3.fqnovelvod.com/a.mp4", false);
        assertRejected("https://v3.fqnovelvod.com:8443/a.mp4", false);
        assertRejected("https://v3.fqnovelvod.com/a.mp4?x=1", false);
        assertRejected("https://u:p@v3.fqnovelvod.com/a.mp4", false);
        assertRejected("https://v3.fqnovelvod.com/a b.mp4", false);
        String cdn = "https://0123456789abcdef0123456789abcdef.v.smtcdns.com/a.mp4";
        assertRejected(cdn, false);
        // With CDN hosts allowed, a 13-letter label under dy.zzcdnx.com passes, but the 12-letter
        // one below does not, so label length is checked.
        assertEquals("abcdefghijklm.dy.zzcdnx.com", VideoHostValidator.parseAllowedUrl("https://abcdefghijklm.dy.zzcdnx.com/a", true).host());
        VideoHostValidator.parseAllowedUrl(cdn, true);
        assertRejected("https://abcdefghijkl.dy.zzcdnx.com/a", true);
    }
}
