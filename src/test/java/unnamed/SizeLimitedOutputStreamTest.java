/*
 * Checks that ArchiveContext.track wraps an output stream to enforce three limits: a per-entry
 * limit, a running total across every stream the context tracks, and the size an entry declared. A
 * write that would break any of them is refused whole, before any of its bytes reach the wrapped
 * stream.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import kotlin.Unit;
import org.junit.Test;

public class SizeLimitedOutputStreamTest {
    /**
     * Writes length zero bytes in one call and expects a DataException carrying exactly this
     * message.
     */
    private static void assertRejected(String message, OutputStream out, int length) throws IOException {
        try {
            out.write(new byte[length], 0, length);
            fail("expected: " + message);
        } catch (DataException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void entryTotalAndDeclaredSizesAreEnforcedBeforeWriting() throws Exception {
        // The checks below show 10 is the per-entry limit and 15 the total: 8 + 3 = 11 breaks the
        // first, and 8 + 7 + 1 = 16 breaks the second.
        ArchiveContext limits = new ArchiveContext(new File(System.getProperty("java.io.tmpdir")), 10, 15, 0, () -> Unit.INSTANCE);
        String tooLarge = "压缩包解压后过大（单文件32MB，总计2GB），请拆分后导入";

        ByteArrayOutputStream first = new ByteArrayOutputStream();
        OutputStream entry = limits.track(first, 100);
        entry.write(new byte[8], 0, 8);
        assertRejected(tooLarge, entry, 3); // 11 bytes in one entry: over the per-entry limit
        // The refused write added nothing, so the stream still holds only the first 8 bytes.
        assertEquals(8, first.size());

        ByteArrayOutputStream second = new ByteArrayOutputStream();
        OutputStream next = limits.track(second, 100);
        next.write(new byte[7], 0, 7);
        assertRejected(tooLarge, next, 1); // 16 bytes in all: over the total limit
        assertEquals(7, second.size());
        // The total counts only accepted bytes: 8 + 7 = 15, with both refused writes left out.
        assertEquals(15, limits.bytesWritten);

        ArchiveContext roomy = new ArchiveContext(new File(System.getProperty("java.io.tmpdir")), 100, 100, 0, () -> Unit.INSTANCE);
        ByteArrayOutputStream third = new ByteArrayOutputStream();
        // Here the entry declares 4 bytes, well under both limits, so the declared size is what
        // refuses the fifth byte.
        OutputStream declared = roomy.track(third, 4);
        declared.write(new byte[4], 0, 4);
        assertRejected("RAR实际解压大小与声明不符", declared, 1); // more than the header declared
        assertEquals(4, third.size());
    }
}
