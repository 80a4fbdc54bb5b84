/*
 * Checks the upload server's request rules over raw HTTP, on a server started through the
 * h2read/lan_transfer channel. Before DartSide.start, each test sets h2read.lan.loopback so the
 * server is reachable on 127.0.0.1. It then takes the session URL and upload directory from the
 * "start" reply. send() goes through LanTransferChannelTest.http with the server's own Host
 * header. Teardown destroys the activity and clears the property so the setting does not leak into
 * other tests.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welrarex.h2read_flutter.DartSide;
import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The upload server's request rules, on a server started through h2read/lan_transfer. */
@RunWith(RobolectricTestRunner.class)
public class LanTransferServerTest {
    private DartSide dart;
    private String url;
    private File sessionDir;

    @Before
    public void start() {
        System.setProperty("h2read.lan.loopback", "true");
        dart = DartSide.start();
        Map status = (Map) dart.call("h2read/lan_transfer", "start", null).value;
        url = (String) status.get("url");
        // Uploaded files land in this directory, which is how the chunk test sees the .part file
        // and its rename.
        sessionDir = new File((String) status.get("directory"));
    }

    @After
    public void stop() {
        // The controller is taken through pause, stop and destroy in lifecycle order.
        dart.controller.pause().stop().destroy();
        System.clearProperty("h2read.lan.loopback");
    }

    private String[] send(String method, String pathAndQuery, byte[] body) throws Exception {
        return LanTransferChannelTest.http(url, method, pathAndQuery, null, body);
    }

    @Test
    public void requestsOutsideTheSessionRulesAreRefused() throws Exception {
        // Swapping the 32-hex-digit token for another valid-looking one shows that only this
        // session's token is served (404 otherwise).
        String otherToken = url.replaceAll("[0-9a-f]{32}/$", "0123456789abcdef0123456789abcdef/");
        assertEquals("404", LanTransferChannelTest.http(otherToken, "GET", "", null, null)[0]);
        String host = "Host: " + url.substring(7, url.indexOf('/', 7));
        // An Origin equal to the server's own scheme, host and port is allowed.
        assertEquals("200", LanTransferChannelTest.http(url, "GET", "", host + "\r\nOrigin: " + url.substring(0, url.indexOf('/', 7)), null)[0]);
        // A Host that is not the server's own gets 400, and a foreign Origin below gets the same.
        assertEquals("400", LanTransferChannelTest.http(url, "GET", "", "Host: lan.invalid:80", null)[0]);
        assertEquals("400", LanTransferChannelTest.http(url, "GET", "", host + "\r\nOrigin: http://lan.invalid", null)[0]);
        // The regex pulls the "message" field out of the JSON error body; a key containing a dot
        // is refused.
        assertEquals("上传编号无效", send("GET", "upload-status?key=a.b", null)[1].replaceAll(".*\"message\":\"(.*)\"}", "$1"));
        // An unknown extra query parameter alone is enough for a 400.
        assertEquals("400", send("GET", "upload-status?key=k&extra=1", null)[0]);
        assertEquals("文件名路径拒绝，客户端不可指定落盘路径", send("POST", "upload?path=/etc/x", "x".getBytes())[1].replaceAll(".*\"message\":\"(.*)\"}", "$1"));
        // A chunk over 4 MiB is refused, and so is a new upload that does not start at 0.
        assertEquals("400", send("POST", "chunk?key=big&name=a.bin&size=5000000&offset=0", new byte[4194305])[0]);
        // Key k2 has no data yet, so a first chunk at offset 4 is refused with its own message.
        assertEquals("新上传必须从零开始", send("POST", "chunk?key=k2&name=a.bin&size=10&offset=4", "abcd".getBytes())[1].replaceAll(".*\"message\":\"(.*)\"}", "$1"));
        // A session takes at most 20 files; a whole-file upload cut short holds no place.
        try (java.net.Socket cut = new java.net.Socket("127.0.0.1", java.net.URI.create(url).getPort())) {
            // Content-Length promises 10 bytes but only "abc" arrives before the output is shut.
            cut.getOutputStream().write(("POST " + java.net.URI.create(url).getPath() + "upload?name=cut.txt HTTP/1.1\r\n"
                    + "Host: " + url.substring(7, url.indexOf('/', 7)) + "\r\nContent-Length: 10\r\n\r\nabc").getBytes());
            cut.shutdownOutput();
            // Characters 9 to 12 of "HTTP/1.1 503 ..." are the status code.
            assertEquals("503", new String(cut.getInputStream().readAllBytes()).substring(9, 12));
        }
        // All 20 uploads succeed after the cut one, which shows the cut request took no place.
        for (int i = 0; i < 20; i++) {
            assertEquals("200", send("POST", "upload?name=" + i + ".txt", "x".getBytes())[0]);
        }
        // The 21st file in the session is refused with 400 and the per-session limit message.
        String[] refused = send("POST", "upload?name=20.txt", "x".getBytes());
        assertEquals("400", refused[0]);
        assertTrue(refused[1], refused[1].contains("每个会话最多20个文件"));
    }

    @Test
    public void chunksResumeAtTheCommittedOffsetAndThePartFileIsRenamedWhenComplete() throws Exception {
        // The first 4 of 8 bytes are written into a single .part file.
        assertEquals("200", send("POST", "chunk?key=k1&name=page.cbz&size=8&offset=0", "1234".getBytes())[0]);
        String[] names = sessionDir.list();
        assertEquals(1, names.length);
        assertTrue(names[0], names[0].endsWith(".part"));
        // A chunk at another offset gets 409 with the offset the server holds.
        assertEquals("409", send("POST", "chunk?key=k1&name=page.cbz&size=8&offset=2", "3456".getBytes())[0]);
        // The 409 chunk wrote nothing, so the committed offset is still 4.
        assertEquals("{\"success\":true,\"offset\":4,\"complete\":false}", send("GET", "upload-status?key=k1", null)[1]);
        // The last 4 bytes reach size 8, so the reply reports complete.
        assertEquals("{\"success\":true,\"offset\":8,\"complete\":true}",
                send("POST", "chunk?key=k1&name=page.cbz&size=8&offset=4", "5678".getBytes())[1]);
        names = sessionDir.list();
        assertEquals(1, names.length);
        // When complete, the .part file is renamed to a name ending in ".page.cbz", still one file
        // holding both chunks in order.
        assertTrue(names[0], names[0].endsWith(".page.cbz"));
        assertArrayEquals("12345678".getBytes(), Files.readAllBytes(new File(sessionDir, names[0]).toPath()));
    }
}
