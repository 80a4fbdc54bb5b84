/*
 * Checks that ShortDramaDataSource refuses a segment host off its allow-list before sending any
 * request, and refuses a requested length over 16 MiB.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;
import androidx.media3.datasource.DataSpec;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ShortDramaDataSourceTest {
    @Test
    public void segmentsComeOnlyFromTheAllowedHostAndAtMost16MiBAtOnce() throws Exception {
        try (StubServer server = new StubServer()) {
            server.serve("/seg.ts", null, 200, "video/mp2t", new byte[188]);
            try {
                new ShortDramaDataSource(true).open(new DataSpec(Uri.parse(server.url() + "/seg.ts")));
                fail("a segment host off the allow-list was fetched");
            } catch (Exception expected) {
                // The failure is matched by a fragment of its message, because the exception type
                // is not fixed here.
                assertTrue(expected.getMessage(), expected.getMessage().contains("域名不在允许范围"));
            }
            // The stub recorded no request, so the host is checked before any connection is made.
            assertTrue(server.requests().isEmpty());
        }
        try {
            // 16777217 is 16 × 1024 × 1024 + 1, one byte over the limit, and it must be refused
            // with IllegalArgumentException.
            new ShortDramaDataSource(true).open(new DataSpec(Uri.parse("https://cdn-vod-playlet.wtzw.com/a.ts"), 0, 16777217L));
            fail("a range over 16 MiB was accepted");
        } catch (IllegalArgumentException expected) {
        }
    }
}
