/*
 * Tests ShortDramaApi against a local StubServer by pointing the api entry of the static origins
 * map at it. One test refuses a plain-http remote origin. The other serves a play document: it
 * checks that fetchVariants yields a CacheRequest whose variant JSON is written back unchanged,
 * and that adding an HLS variant to a ten-digit series is refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShortDramaApiTest {
    private final Map saved = SignedDomainResolver.origins;

    @After
    public void restore() {
        SignedDomainResolver.origins = saved;
        // quota is static, so it is cleared here with the origins to stop one test's state
        // reaching the next.
        ShortDramaApi.quota = null;
    }

    private static void useApi(String api) {
        LinkedHashMap origins = new LinkedHashMap(SignedDomainResolver.defaultOrigins);
        origins.put("api", api);
        SignedDomainResolver.origins = origins;
    }

    private static CacheRequest mp4(String url) {
        // These arguments give one extra URL (the same URL plus "?m=2"), size 4096, a 32-hex md5,
        // format mp4, encrypted, media id m1, and height 1280 as asserted below.
        return new CacheRequest(url, List.of(url + "?m=2"), 4096, "0123456789abcdef0123456789abcdef", "mp4", "h264", 720, 1280, true, "m1");
    }

    @Test
    public void onlyHttpsOrLocalOriginsAreCalled() {
        useApi("http://api.example.com");
        try {
            // The request is refused with IllegalArgumentException because the remote origin uses
            // plain http.
            ShortDramaApi.requestApi("allowance", Collections.emptyMap());
            fail("plain http to a remote host was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void variantsParseAndWriteBackUnchangedAndMustMatchTheSeriesPlatform() throws Exception {
        try (StubServer server = new StubServer()) {
            // The stub server's own http origin is local, so it is accepted where the remote one
            // above was not.
            useApi(server.url());
            CacheRequest sent = mp4("https://v1.example.com/a.mp4");
            JSONObject play = new JSONObject().put("series_id", "1234567890").put("episode_id", "9876543210")
                    .put("variants", new JSONArray().put(sent.variant()));
            // The play path carries the series id and then the episode id.
            server.serveJson("/api/shortdrama/play/1234567890/9876543210", null, play.toString());
            ArrayList list = ShortDramaApi.fetchVariants("1234567890", "9876543210");
            assertEquals(1, list.size());
            CacheRequest got = (CacheRequest) list.get(0);
            // Comparing the JSON text checks that parsing and writing back the variant changes no
            // field.
            assertEquals(sent.variant().toString(), got.variant().toString());
            CacheRequest back = CacheRequest.parseVariant(new JSONObject(got.variant().toString()));
            assertEquals(sent.url, back.url);
            assertEquals(sent.extraUrls, back.extraUrls);
            assertEquals(sent.size, back.size);
            assertEquals(sent.md5, back.md5);
            assertFalse(back.isHls());
            assertTrue(back.isEncrypted);
            assertEquals("m1", back.mediaId);
            assertEquals(1280, back.height);

            // A copy marked "hls" joins the MP4 variant. PlatformIdsTest shows a ten-digit series
            // does not use HLS, so the mix must be refused.
            JSONObject hls = new JSONObject(sent.variant().toString()).put("format", "hls");
            play.put("variants", new JSONArray().put(sent.variant()).put(hls));
            server.serveJson("/api/shortdrama/play/1234567890/9876543210", null, play.toString());
            try {
                ShortDramaApi.fetchVariants("1234567890", "9876543210");
                fail("an HLS variant was accepted for an MP4 series");
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
