/*
 * Checks that downloadRange refuses a request whose URL is not HTTPS to the one allowed video
 * host, and a request whose range is too large.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import kotlin.Unit;
import org.junit.Test;

public class DownloadUtilTest {
    private static CacheRequest video(String url) {
        // Only the URL changes between requests; every other field is fixed.
        return new CacheRequest(url, List.of(), 1 << 20, "", "mp4", "h264", 720, 1280, false, "");
    }

    @Test
    public void rangesComeOnlyFromHttpsCdnHostsAndAtMost128KiBAtATime() throws Exception {
        // A foreign HTTPS host, the allowed host over plain HTTP and an IP literal all get the
        // same domain message.
        for (String url : new String[]{"https://media.example.com/a.mp4", "http://v3.fqnovelvod.com/a.mp4", "https://127.0.0.1/a.mp4"}) {
            try {
                DownloadUtil.downloadRange(video(url), 0, 99, () -> Unit.INSTANCE);
                fail("accepted " + url);
            } catch (IllegalArgumentException expected) {
                assertEquals("视频域名不在允许范围", expected.getMessage());
            }
        }
        try {
            // Start 0 with end 131072 is refused on the allowed host; the test checks only the
            // exception type, not the message.
            DownloadUtil.downloadRange(video("https://v3.fqnovelvod.com/a.mp4"), 0, 131072, () -> Unit.INSTANCE);
            fail("accepted a range over 128 KiB");
        } catch (IllegalArgumentException expected) {
        }
    }
}
