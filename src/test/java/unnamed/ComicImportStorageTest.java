/*
 * Builds RAR 4 archives by hand and sends them through the h2read/comic_archive channel of a
 * started MainActivity. rar writes a signature, a main block, one stored block per entry followed
 * by its data, and an end block, each block prefixed by block's checksum. One test extracts pages
 * and checks names, sizes, checksums, the size limit and path checks. The other checks that
 * saveIndex replaces meta.json only when the caller's expected text still matches the file.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrarex.h2read_flutter.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** RAR comic extraction and re-indexing over h2read/comic_archive, through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ComicImportStorageTest {
    private DartSide dart;
    private File files;

    @Before
    public void start() throws Exception {
        dart = DartSide.start();
        // The canonical form is the base for every archive, output and index path the tests build.
        files = dart.activity.getFilesDir().getCanonicalFile();
    }

    private DartExecutor.Reply call(String method, Map<String, Object> arguments) {
        DartExecutor.Reply reply = dart.call("h2read/comic_archive", method, arguments);
        // Every reply, error replies included, must be finished before its fields are read.
        assertTrue(reply.done);
        return reply;
    }

    private static void littleEndian(ByteArrayOutputStream out, long value, int bytes) {
        // Writes the low byte first: 0x8000 over 2 bytes writes 00 80, and any part of the value
        // wider than the byte count is cut off.
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >>> (8 * i)) & 255);
        }
    }

    /** A RAR 4 block: the low 16 bits of the CRC-32 of the rest of the header, then the header. */
    private static void block(ByteArrayOutputStream out, ByteArrayOutputStream header) {
        CRC32 crc = new CRC32();
        crc.update(header.toByteArray());
        littleEndian(out, crc.getValue() & 0xFFFF, 2);
        out.writeBytes(header.toByteArray());
    }

    /** A RAR 4 archive whose entries are stored (method 0x30, no compression). */
    static byte[] rar(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07, 0x00});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        header.write(0x73);
        littleEndian(header, 0, 2);
        // Header sizes include the 2-byte checksum that block writes: 1 type + 2 flags + 2 size +
        // 6 reserved + 2 = 13.
        littleEndian(header, 13, 2);
        littleEndian(header, 0, 6);
        block(out, header);
        for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
            // Names use the platform's default charset; the tests use ASCII names only.
            byte[] name = entry.getKey().getBytes();
            byte[] data = entry.getValue();
            CRC32 crc = new CRC32();
            crc.update(data);
            header = new ByteArrayOutputStream();
            header.write(0x74);
            littleEndian(header, 0x8000, 2);
            // 30 bytes of fixed fields plus the 2-byte checksum make 32, then the name follows.
            // The packed and unpacked sizes are equal because the data is stored.
            littleEndian(header, 32 + name.length, 2);
            littleEndian(header, data.length, 4);
            littleEndian(header, data.length, 4);
            header.write(0);
            littleEndian(header, crc.getValue(), 4);
            littleEndian(header, 0x5A210000L, 4);
            header.write(29);
            header.write(0x30);
            littleEndian(header, name.length, 2);
            littleEndian(header, 0x20, 4);
            header.writeBytes(name);
            block(out, header);
            out.writeBytes(data);
        }
        header = new ByteArrayOutputStream();
        header.write(0x7B);
        littleEndian(header, 0x4000, 2);
        // The end block holds only type, flags and size, which is 5 bytes plus the checksum, 7.
        littleEndian(header, 7, 2);
        block(out, header);
        return out.toByteArray();
    }

    private static byte[] png(int size) {
        // Only the 8-byte PNG signature is real and the rest is zeros, so a 100-byte page has size
        // 100 and a CRC the test can compute.
        byte[] bytes = new byte[size];
        System.arraycopy(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, 0, bytes, 0, 8);
        return bytes;
    }

    /**
     * token is fixed at t1, and maxFile is passed as a long.
     */
    private Map<String, Object> extraction(File archive, File output, long maxFile) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("archivePath", archive.getPath());
        arguments.put("outputDir", output.getPath());
        arguments.put("token", "t1");
        arguments.put("maxFile", maxFile);
        return arguments;
    }

    @Test
    public void rarPagesAreExtractedWithTheirSizesAndChecksums() throws Exception {
        File imports = new File(files, "imports");
        imports.mkdirs();
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The LinkedHashMap keeps this order in the archive, and that is the order the pages come
        // back in.
        entries.put("ch1\\001.png", png(100));
        entries.put("ch1\\002.png", png(300));
        entries.put("ch1\\003.png", "not an image".getBytes());
        File archive = new File(imports, "comic.cbr");
        Files.write(archive.toPath(), rar(entries));

        File output = new File(imports, "comic");
        Map reply = (Map) call("extractRar", extraction(archive, output, 33554432L)).value;
        List pages = (List) reply.get("pages");
        // The page whose bytes are no image is left out.
        assertEquals(2, pages.size());
        Map first = (Map) pages.get(0);
        CRC32 crc = new CRC32();
        crc.update(png(100));
        // Kept pages are renamed by position to five digits. origin gives the name from the
        // archive with its backslashes turned into slashes.
        assertEquals("00000.png", first.get("name"));
        assertEquals(100L, first.get("size"));
        assertEquals(crc.getValue(), first.get("crc"));
        assertEquals("ch1/001.png", first.get("origin"));
        assertEquals(300L, new File(output, "00001.png").length());

        // A page over maxFile refuses the archive and leaves no output.
        File second = new File(imports, "comic2");
        // The 300-byte page is over the maxFile of 200, so the whole extraction fails with code
        // rar, even though the 100-byte page would fit.
        DartExecutor.Reply refused = call("extractRar", extraction(archive, second, 200L));
        assertEquals("rar", refused.errorCode);
        assertFalse(second.exists());

        // Paths outside the app's import sandbox are refused before anything runs.
        assertEquals("漫画私有路径异常", call("extractRar", extraction(new File("/etc/passwd"), new File(imports, "x"), 200L)).errorMessage);
        // An output that resolves to files/x, outside imports, is refused the same way.
        assertEquals("漫画私有路径异常", call("extractRar", extraction(archive, new File(files, "books/../x"), 200L)).errorMessage);
    }

    @Test
    public void anIndexIsReplacedOnlyWhenItStillHoldsWhatWasRead() throws Exception {
        // The generation used here is 64 hex characters (0f repeated), then a dash and a number;
        // its folder under books holds meta.json.
        String generation = "0f".repeat(32) + "-3";
        File meta = new File(files, "books/" + generation + "/meta.json");
        meta.getParentFile().mkdirs();
        String current = "{\"source\":\"comic_import\",\"bookId\":\"b1\",\"chapters\":[]}";
        Files.write(meta.toPath(), current.getBytes());
        String next = "{\"source\":\"comic_import\",\"bookId\":\"b1\",\"chapters\":[{\"title\":\"1\"}]}";

        Map<String, Object> stale = new HashMap<>();
        stale.put("generation", generation);
        // The expected text lacks chapters, so it no longer matches the file. The save is refused
        // with code index, and the file is left unchanged.
        stale.put("expected", "{\"source\":\"comic_import\",\"bookId\":\"b1\"}");
        stale.put("content", next);
        assertEquals("index", call("saveIndex", stale).errorCode);
        assertEquals(current, new String(Files.readAllBytes(meta.toPath())));

        Map<String, Object> fresh = new HashMap<>(stale);
        // With the file's exact current text as expected, the content is written in full.
        fresh.put("expected", current);
        assertEquals("success", call("saveIndex", fresh).kind);
        assertEquals(next, new String(Files.readAllBytes(meta.toPath())));

        // expected still holds the old text here, which no longer matches the file written just
        // above.
        fresh.put("generation", "../" + generation);
        assertEquals("index", call("saveIndex", fresh).errorCode);
    }
}
