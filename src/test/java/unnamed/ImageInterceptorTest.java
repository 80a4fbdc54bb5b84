package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.Buffer;
import org.junit.Test;

/** The image hosts come from the h2read.jm.imageHosts setting the test run sets (app/pom.xml). */
public class ImageInterceptorTest {
    private static final byte[] JPEG = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, (byte) 0xFF, (byte) 0xD9};

    private static String sniff(byte[] bytes) throws IOException {
        return ImageInterceptor.sniffMimeType(new Buffer().write(bytes));
    }

    private static void assertRejected(byte[] bytes) throws IOException {
        try {
            sniff(bytes);
            fail("accepted");
        } catch (UnsupportedFormatException expected) {
        }
    }

    @Test
    public void imagesAreRecognisedByTheirMagicBytesOnly() throws IOException {
        assertEquals("image/jpeg", sniff(JPEG));
        byte[] gif = "GIF89a--------;".getBytes();
        assertEquals("image/gif", sniff(gif));
        byte[] webp = "RIFF\u0004\u0000\u0000\u0000WEBP".getBytes();
        assertEquals("image/webp", sniff(webp));
        byte[] png = new byte[24];
        System.arraycopy(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'}, 0, png, 0, 8);
        System.arraycopy("IEND".getBytes(), 0, png, 16, 4);
        assertEquals("image/png", sniff(png));
        assertRejected(new byte[]{(byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
        assertRejected("RIFF\u0005\u0000\u0000\u0000WEBP".getBytes());
        assertRejected("GIF89a---------".getBytes());
        assertRejected(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
    }

    @Test
    public void anImageHostThatFailsIsLeftForTheNextWithoutCredentials() throws IOException {
        List<Request> seen = new ArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(ImageInterceptor.INSTANCE)
                .addInterceptor(chain -> {
                    Request request = chain.request();
                    seen.add(request);
                    boolean first = request.url().host().equals("img1.jm.test");
                    return new Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                            .code(first ? 404 : 200).message("")
                            .header("Content-Type", "text/plain")
                            .body(ResponseBody.create(first ? new byte[0] : JPEG, MediaType.get("text/plain"))).build();
                })
                .build();
        Request request = new Request.Builder().url("https://img1.jm.test/media/1.jpg")
                .header("Authorization", "Bearer t").header("Cookie", "a=b").build();
        try (Response response = client.newCall(request).execute()) {
            assertEquals("image/jpeg", response.header("Content-Type"));
            assertArrayEquals(JPEG, response.body().bytes());
        }
        assertEquals(2, seen.size());
        assertEquals("img2.jm.test", seen.get(1).url().host());
        assertNull(seen.get(1).header("Authorization"));
        assertNull(seen.get(1).header("Cookie"));
        assertEquals("identity", seen.get(1).header("Accept-Encoding"));
    }
}
