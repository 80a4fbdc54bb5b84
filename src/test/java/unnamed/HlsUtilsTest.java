/*
 * Checks the HlsUtils guards for HLS caching: which URLs may be fetched, how playlist attribute
 * lists parse, which segment names map to files in the cache directory, and when a cache counts as
 * complete. A cache is complete when hls-complete.json holds the playlist's SHA-256 plus a size
 * and SHA-256 per file, and the files on disk still match them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HlsUtilsTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Only Exception is caught, so the AssertionError from fail escapes and an action that
     * succeeds fails the test.
     */
    private static void assertFails(Runnable action) {
        try {
            action.run();
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void onlyHttpsToTheTwoQimaoHostsIsAllowed() {
        // Only HTTPS to this host on the default port passes; the cases below change the scheme,
        // add a port, add a subdomain, and use another host with a query.
        HlsUtils.checkAllowedDomain("https://cdn-vod-playlet.wtzw.com/a/index.m3u8");
        assertFails(() -> HlsUtils.checkAllowedDomain("http://cdn-vod-playlet.wtzw.com/a.m3u8"));
        assertFails(() -> HlsUtils.checkAllowedDomain("https://cdn-vod-playlet.wtzw.com:444/a.m3u8"));
        assertFails(() -> HlsUtils.checkAllowedDomain("https://x.cdn-vod-playlet.wtzw.com/a.m3u8"));
        assertFails(() -> HlsUtils.checkAllowedDomain("https://api-gw.wtzw.com/a.m3u8?t=1"));
        String base = "https://cdn-vod-playlet.wtzw.com/a/index.m3u8";
        // A relative segment resolves against the playlist's directory, while an absolute URL to
        // another host is refused.
        assertEquals("https://cdn-vod-playlet.wtzw.com/a/0.ts", HlsUtils.resolveSegmentUrl(base, "0.ts"));
        assertFails(() -> HlsUtils.resolveSegmentUrl(base, "https://other.example.com/0.ts"));
    }

    @Test
    public void attributeListsMustBeContiguousWithoutRepeatedKeys() {
        // The quoted URI keeps its inner comma and loses its quotes, and IV stays as plain text.
        Map attributes = HlsUtils.parseAttributes("METHOD=AES-128,URI=\"k,1\",IV=0x01");
        assertEquals("k,1", attributes.get("URI"));
        assertEquals("0x01", attributes.get("IV"));
        // A repeated key is refused, and so is stray text between entries that is not a key=value
        // pair.
        assertFails(() -> HlsUtils.parseAttributes("A=1,A=2"));
        assertFails(() -> HlsUtils.parseAttributes("A=1, junk B=2"));
    }

    @Test
    public void segmentNamesCannotLeaveTheCacheDirectory() throws IOException {
        File dir = temp.newFolder("episode");
        String name = "hls_" + "ab".repeat(32) + "/0001.ts";
        // A name made of hls_, 64 lower-case hex characters and a segment file resolves under the
        // canonical cache directory.
        assertEquals(new File(dir.getCanonicalFile(), name), HlsUtils.resolveSegmentFile(dir, name));
        assertFails(() -> HlsUtils.resolveSegmentFile(dir, "../0001.ts"));
        // Parent steps and upper-case hex are both refused.
        assertFails(() -> HlsUtils.resolveSegmentFile(dir, "hls_" + "AB".repeat(32) + "/0001.ts"));
    }

    @Test
    public void cacheIsCompleteOnlyWhenPlaylistAndSegmentsMatchTheirHashes() throws Exception {
        File dir = temp.newFolder("cache");
        String segment = "hls_" + "0f".repeat(32) + "/0000.ts";
        File segmentFile = new File(dir, segment);
        segmentFile.getParentFile().mkdirs();
        Files.write(segmentFile.toPath(), new byte[]{0x47, 1, 2, 3});
        byte[] playlist = ("#EXTM3U\n#EXTINF:2,\n" + segment + "\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
        File playlistFile = new File(dir, "media.m3u8");
        Files.write(playlistFile.toPath(), playlist);
        // The manifest keys each segment's size and hash by its relative name and keeps the
        // playlist hash beside them.
        JSONObject files = new JSONObject().put(segment, new JSONObject().put("size", 4).put("sha256", HlsUtils.sha256OfFile(segmentFile)));
        JSONObject manifest = new JSONObject().put("playlist_sha256", HlsUtils.sha256OfBytes(playlist)).put("files", files);
        HlsUtils.writeFileAtomically(new File(dir, "hls-complete.json"), manifest.toString().getBytes(StandardCharsets.UTF_8));
        assertTrue(HlsUtils.isCacheComplete(dir));

        // Changing the last byte keeps the size at 4 but changes the hash, so the cache no longer
        // counts as complete.
        Files.write(segmentFile.toPath(), new byte[]{0x47, 1, 2, 4});
        assertFalse(HlsUtils.isCacheComplete(dir));
    }
}
