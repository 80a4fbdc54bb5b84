package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.security.cert.CertPathValidatorException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.net.ssl.SSLHandshakeException;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import org.junit.Test;

/** The host pools come from the h2read.jm.* settings the test run sets (app/pom.xml). */
public class HostFailoverInterceptorTest {
    private final List<String> seen = new ArrayList<>();
    private final Set<String> down = new HashSet<>(Set.of("a.jm.test"));

    /** Plays the mirrors without a network: hosts that are down answer 503, the others 200. */
    private OkHttpClient client() {
        HostFailoverInterceptor.hostCache.clock = () -> 1_000L;
        return new OkHttpClient.Builder()
                .addInterceptor(HostFailoverInterceptor.INSTANCE)
                .addInterceptor(chain -> {
                    String host = chain.request().url().host();
                    seen.add(host);
                    return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                            .code(down.contains(host) ? 503 : 200).message("")
                            .body(ResponseBody.create(host, null)).build();
                })
                .build();
    }

    private static Request jm(String url) {
        return new Request.Builder().url(url).tag(SourceSettings.class, new SourceSettings()).build();
    }

    @Test
    public void taggedRequestsMoveToTheNextMirrorAndAFailedMirrorWaitsItsCooldown() throws IOException {
        OkHttpClient client = client();
        try (Response response = client.newCall(jm("https://a.jm.test/api?x=1")).execute()) {
            assertEquals(200, response.code());
            assertEquals("b.jm.test", response.request().url().host());
            assertEquals("/api", response.request().url().encodedPath());
        }
        assertEquals(List.of("a.jm.test", "b.jm.test"), seen);

        // The working mirror is tried first; when it fails too, the mirror that failed a moment
        // ago is skipped until its cooldown has passed.
        down.add("b.jm.test");
        seen.clear();
        client.newCall(jm("https://a.jm.test/api")).execute().close();
        assertEquals(List.of("b.jm.test", "c.jm.test"), seen);

        // Untagged requests, and tagged ones to hosts outside the pool, go out once as they are.
        seen.clear();
        client.newCall(new Request.Builder().url("https://a.jm.test/api").build()).execute().close();
        client.newCall(jm("https://other.test/api")).execute().close();
        assertEquals(List.of("a.jm.test", "other.test"), seen);
    }

    @Test
    public void sslFailuresAreFoundAnywhereInTheCauseChain() {
        assertTrue(HostFailoverInterceptor.isSslFailure(new IOException(new SSLHandshakeException("x"))));
        assertTrue(HostFailoverInterceptor.isSslFailure(new IllegalStateException("Chain validation failed")));
        assertTrue(HostFailoverInterceptor.isSslFailure(new IOException(new CertPathValidatorException("certpathvalidator: no anchor"))));
        assertFalse(HostFailoverInterceptor.isSslFailure(new IOException("timeout")));
    }
}
