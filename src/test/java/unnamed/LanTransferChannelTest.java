package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.welrarex.h2read_flutter.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LAN transfer channel (h2read/lan_transfer) with its upload server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LanTransferChannelTest {
    private DartSide dart;

    @Before
    public void start() {
        System.setProperty("h2read.lan.loopback", "true");
        dart = DartSide.start();
    }

    @After
    public void stop() {
        dart.controller.pause().stop().destroy();
        System.clearProperty("h2read.lan.loopback");
    }

    private DartExecutor.Reply call(String method, Object arguments) {
        return dart.call("h2read/lan_transfer", method, arguments);
    }

    /**
     * One raw HTTP/1.1 request to the server at baseUrl, with the given header lines or else the
     * server's own Host; returns the status code and the body.
     */
    static String[] http(String baseUrl, String method, String pathAndQuery, String headers, byte[] body) throws IOException {
        URI base = URI.create(baseUrl);
        try (Socket socket = new Socket("127.0.0.1", base.getPort())) {
            String head = method + " " + base.getPath() + pathAndQuery + " HTTP/1.1\r\n"
                    + (headers != null ? headers : "Host: " + base.getHost() + ":" + base.getPort()) + "\r\n"
                    + (body != null ? "Content-Length: " + body.length + "\r\n" : "") + "\r\n";
            OutputStream out = socket.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            try {
                if (body != null) {
                    out.write(body);
                }
                out.flush();
            } catch (IOException refusedEarly) {
                // The server may answer and close before reading a body it refuses.
            }
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return new String[]{response.substring(9, 12), response.substring(response.indexOf("\r\n\r\n") + 4)};
        }
    }

    @Test
    public void uploadsArriveInTheSessionAndAreHandedOff() throws Exception {
        String url = (String) ((Map) call("start", null).value).get("url");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:[0-9]+/[0-9a-f]{32}/"));
        assertTrue(http(url, "GET", "", null, null)[1].contains("upload?name="));

        // One file whole, one in two chunks with the offset asked back in between.
        assertEquals("200", http(url, "POST", "upload?name=a%20b.txt", null, "whole file".getBytes())[0]);
        assertEquals("200", http(url, "POST", "chunk?key=k1&name=c.bin&size=10&offset=0", null, "abcdef".getBytes())[0]);
        assertEquals("{\"success\":true,\"offset\":6,\"complete\":false}", http(url, "GET", "upload-status?key=k1", null, null)[1]);
        assertEquals("200", http(url, "POST", "chunk?key=k1&name=c.bin&size=10&offset=6", null, "ghij".getBytes())[0]);

        Map status = (Map) call("status", null).value;
        assertEquals(Boolean.TRUE, status.get("running"));
        List files = (List) status.get("files");
        assertEquals(2, files.size());
        assertEquals("a b.txt", ((Map) files.get(0)).get("name"));
        assertEquals(10L, ((Map) files.get(1)).get("bytes"));
        String chunked = (String) ((Map) files.get(1)).get("path");
        assertEquals("abcdefghij", new String(Files.readAllBytes(new File(chunked).toPath())));
        // A new session cannot start while this one runs.
        assertEquals("请先停止服务器并导入已收文件", call("start", null).errorMessage);

        // Handoff stops the server and hands over its directory. Once Dart has acknowledged it,
        // abandoning the session keeps the directory, which is listed when it holds a batch.
        Map handoff = (Map) call("handoff", null).value;
        String directory = (String) handoff.get("directory");
        assertEquals(2, ((List) handoff.get("files")).size());
        assertEquals(Boolean.FALSE, ((Map) call("status", null).value).get("running"));
        assertEquals("success", call("acknowledge", null).kind);
        assertEquals("success", call("abandon", null).kind);
        assertTrue(new File(directory, "batch.json").createNewFile());
        assertEquals(List.of(directory), call("sessions", null).value);
        assertEquals("success", call("retainSource", Map.of("path", chunked)).kind);
        assertEquals("success", call("release", Map.of("directory", directory)).kind);
        assertEquals("LAN会话路径拒绝", call("release", Map.of("directory", "/data/local/tmp/session_x")).errorMessage);

        // stop ends a running server.
        url = (String) ((Map) call("start", null).value).get("url");
        assertEquals(Boolean.FALSE, ((Map) call("stop", null).value).get("running"));
        dart.activity.lanTransfer.session.serverThread.join(3000);
        try {
            http(url, "GET", "", null, null);
            fail("the stopped server still answers");
        } catch (IOException expected) {
        }
    }
}
