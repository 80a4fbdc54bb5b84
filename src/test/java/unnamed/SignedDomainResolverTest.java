/*
 * Tests SignedDomainResolver's checks. validateOrigin drops a trailing slash from a bare https
 * origin and refuses http, paths, queries, user info, local or single-label or underscore hosts
 * and private addresses. parseEnvelope rejects a manifest whose signature does not verify and
 * leaves the built-in status and origins in place. fetchUrl and fetchDocument refuse URLs and
 * document names outside what they allow.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.util.Base64;
import java.nio.charset.StandardCharsets;
import okhttp3.OkHttpClient;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SignedDomainResolverTest {
    private static void assertRefused(String origin) {
        try {
            SignedDomainResolver.validateOrigin(origin);
            fail("accepted " + origin);
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void originsMustBeBareHttpsToPublicHosts() {
        assertEquals("https://api.example.com", SignedDomainResolver.validateOrigin("https://api.example.com/"));
        // A public IP literal with a port is accepted, and the port is kept in the normalised
        // origin.
        assertEquals("https://11.22.33.44:8443", SignedDomainResolver.validateOrigin("https://11.22.33.44:8443/"));
        assertRefused("http://api.example.com/");
        assertRefused("https://api.example.com/v1");
        assertRefused("https://api.example.com/?a=1");
        assertRefused("https://user@api.example.com/");
        assertRefused("https://localhost/");
        assertRefused("https://printer.local/");
        assertRefused("https://intranet/");
        assertRefused("https://bad_label.example.com/");
        assertRefused("https://10.1.2.3/");
        assertRefused("https://192.168.0.10/");
        assertRefused("https://127.0.0.1/");
    }

    @Test
    public void anUnverifiedManifestLeavesTheBuiltInOrigins() throws Exception {
        // The manifest's times are in seconds, not milliseconds.
        long now = System.currentTimeMillis() / 1000L;
        JSONObject endpoints = new JSONObject();
        // Every default key is pointed at one other host, so accepting any entry would show in the
        // checks below.
        for (Object key : SignedDomainResolver.defaultOrigins.keySet()) {
            endpoints.put((String) key, "https://evil.example.com");
        }
        // The issue and expiry times are current, so only the signature can cause the rejection.
        JSONObject payload = new JSONObject().put("schema", 1).put("version", 7).put("issuedAt", now)
                .put("expiresAt", now + 3600).put("endpoints", endpoints);
        String envelope = new JSONObject()
                .put("payload", Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .put("signature", Base64.encodeToString(new byte[256], Base64.NO_WRAP)).toString();
        try {
            SignedDomainResolver.parseEnvelope(SignedDomainResolver.INSTANCE, envelope, now, 0L);
            fail("an envelope without a valid signature was accepted");
        } catch (Exception expected) {
        }
        // After the rejection, the status and both sampled origins still hold their built-in
        // values rather than the manifest's host.
        assertEquals("built_in", SignedDomainResolver.status);
        assertEquals("", SignedDomainResolver.originFor("api"));
        assertEquals("http://primary.endpoint-host.example", SignedDomainResolver.originFor("updates"));
    }

    @Test
    public void onlyTheListedHostsAndDocumentsAreFetched() throws Exception {
        OkHttpClient client = new OkHttpClient();
        // Four URLs are refused: a loopback host, https to the listed host, another document name
        // on it, and the right document with a query string added.
        for (String url : new String[]{"http://127.0.0.1/baseurl.json", "https://primary.endpoint-host.example/baseurl.json",
                "http://primary.endpoint-host.example/other.json", "http://primary.endpoint-host.example/baseurl.json?x=1"}) {
            try {
                SignedDomainResolver.fetchUrl(client, url);
                fail("fetched " + url);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // A document name with a leading slash is refused before anything is fetched.
            SignedDomainResolver.INSTANCE.fetchDocument(RuntimeEnvironment.getApplication(), "/secrets.json");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
