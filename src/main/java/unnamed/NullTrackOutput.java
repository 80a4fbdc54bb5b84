/*
 * Implements mv0 as a sink that drops what it receives: the metadata and format callbacks do
 * nothing, and c pulls bytes from the reader into a scratch buffer that is never read back.
 */
package unnamed;

import java.io.EOFException;

public final class NullTrackOutput implements mv0 {

    /**
     * Scratch space that each read overwrites; its length caps every c call at 4096 bytes.
     */
    public final byte[] buffer = new byte[4096];

    @Override // unnamed.mv0
    public final void a(long time, int flags, int size, int offset, lv0 cryptoInfo) {
    }

    @Override // unnamed.mv0
    public final void b(vd0 data, int length, int part) {
        data.G(length);
    }

    @Override // unnamed.mv0
    public final int c(uf dataReader, int length, boolean endAllowed) {
        try {
            // Asking for 10000 bytes reads at most 4096, so the caller must loop until the count
            // it wanted has been consumed.
            int read = dataReader.read(this.buffer, 0, Math.min(this.buffer.length, length));
            if (read != -1) {
                return read;
            }
            // At end of input -1 is returned only when the caller allows it; otherwise
            // EOFException is raised through rethrow.
            if (endAllowed) {
                return -1;
            }
            throw new EOFException();
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override // unnamed.mv0
    public final void d(vt format) {
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
