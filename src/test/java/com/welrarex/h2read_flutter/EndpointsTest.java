/*
 * Checks endpoint setup against a stub server named by the h2read.server property. The stub serves
 * a signed envelope at /baseurl.json whose payload names another API origin. initialize fetches
 * it, rejects it and keeps status built_in with the stub's origins, and diagnostics records that
 * single attempt. document refuses an unknown path outright, then fetches a known one from the
 * stub and rejects it too.
 */
package com.welrarex.h2read_flutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import kotlin.collections.CollectionsKt;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;
import unnamed.SignedDomainResolver;

@RunWith(RobolectricTestRunner.class)
public class EndpointsTest {
    private StubServer stub;

    @After
    public void tearDown() {
        // Runs after each test; stub is null only if the test failed before creating it.
        System.clearProperty("h2read.server");
        if (stub != null) {
            stub.close();
        }
    }

    @Test
    public void initializeTriesTheStubManifestRejectsItAndKeepsTheOrigins() throws Exception {
        stub = new StubServer();
        // Seconds since the epoch: the payload is issued now and expires an hour later, so its
        // time window is current.
        long now = System.currentTimeMillis() / 1000L;
        JSONObject payload = new JSONObject().put("schema", 1).put("version", 7).put("issuedAt", now).put("expiresAt", now + 3600)
                .put("endpoints", new JSONObject().put("api", "https://api.other.example"));
        String envelope = new JSONObject()
                .put("payload", Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), 2))
                .put("signature", Base64.encodeToString(new byte[256], 2)).toString();
        stub.serveJson("/baseurl.json", null, envelope);
        System.setProperty("h2read.server", stub.url());
        SignedDomainResolver.completed = false;
        // The resolver's static state is reset before the activity starts, so the single attempt
        // checked below is this test's own.
        SignedDomainResolver.attempts = CollectionsKt.emptyList();
        DartSide dart = DartSide.start();

        DartExecutor.Reply init = dart.call("h2read/endpoints", "initialize", null);
        assertEquals("success", init.kind);
        Map state = (Map) init.value;
        assertEquals("built_in", state.get("status"));
        assertEquals(stub.url(), ((Map) state.get("origins")).get("api"));
        // The manifest is the first request the stub sees.
        assertEquals("/baseurl.json", stub.requests().get(0).path);

        Map diagnostics = (Map) dart.call("h2read/endpoints", "diagnostics", null).value;
        assertEquals(Boolean.TRUE, diagnostics.get("completed"));
        // The vip origin stays on the stub's URL as well.
        assertEquals(stub.url(), ((Map) diagnostics.get("origins")).get("vip"));
        List attempts = (List) diagnostics.get("attempts");
        assertEquals(1, attempts.size());
        assertEquals(stub.url() + "/baseurl.json", ((Map) attempts.get(0)).get("url"));

        DartExecutor.Reply unknown = dart.call("h2read/endpoints", "document", Map.of("path", "/secrets.json"));
        // An unknown path fails with endpoint_config and a fixed message.
        assertEquals("endpoint_config", unknown.errorCode);
        assertEquals("地址配置不可用", unknown.errorMessage);
        // A known document is asked of the setting's server; its signature fails the blank key.
        stub.serveJson("/version.json", null, envelope);
        DartExecutor.Reply version = dart.call("h2read/endpoints", "document", Map.of("path", "/version.json"));
        assertTrue(stub.requests().stream().anyMatch(r -> r.path.equals("/version.json")));
        assertEquals("endpoint_config", version.errorCode);
        // The boot report runs only under the package the code names, not under this one.
        Thread.sleep(200);
        assertTrue(stub.requests().stream().noneMatch(r -> r.path.equals("/api/boot.php")));
    }
}
