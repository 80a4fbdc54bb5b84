/*
 * Checks the range checks on CachedVideoSource.readBytes and that reads fail once the source is
 * closed.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.List;
import org.junit.Test;

public class CachedVideoSourceTest {
    @Test
    public void readsStayInsideTheVideoAndStopOnceClosed() {
        CachedVideoSource source = new CachedVideoSource(
                new CacheRequest("https://v3.fqnovelvod.com/a.mp4", List.of(), 1000, "", "mp4", "h264", 720, 1280, false, ""), null);
        // With 1000 as the length given in the request, three reads are refused: a negative
        // offset, 995 + 10 = 1005 past the end, and one byte over 8 MiB (8388609).
        long[][] refused = {{-1, 10}, {995, 10}, {0, 8 * 1024 * 1024 + 1}};
        for (long[] range : refused) {
            try {
                source.readBytes(range[0], (int) range[1]);
                fail("read " + range[0] + "+" + range[1]);
            } catch (IOException expected) {
                assertEquals("视频读取越界", expected.getMessage());
            }
        }
        // After close, even an in-range read fails, and it fails with a different message.
        source.close();
        try {
            source.readBytes(0, 10);
            fail("read a closed source");
        } catch (IOException expected) {
            assertEquals("视频已关闭", expected.getMessage());
        }
    }
}
