/*
 * Output stream wrapper that enforces size limits while copying extracted archive data to a
 * delegate stream. Each write checks cancellation, validates the range, then checks the per-entry
 * limit, the archive-wide limit and the declared entry size before forwarding. Counters on this
 * stream and on the shared ArchiveContext grow only after the delegate write returns.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public final class SizeLimitedOutputStream extends OutputStream {
    public final ArchiveContext owner;

    /**
     * Size stated for this entry; writing past it throws.
     */
    public final long declaredSize;
    public final OutputStream delegate;

    /**
     * Bytes forwarded for this entry only; the archive-wide total is kept on owner.
     */
    public long bytesWritten;

    public SizeLimitedOutputStream(ArchiveContext archive, long declaredSize, OutputStream outputStream) {
        this.owner = archive;
        this.declaredSize = declaredSize;
        this.delegate = outputStream;
    }

    @Override // java.io.OutputStream
    public final void write(byte[] bArr, int i, int i3) throws IOException {
        ArchiveContext archive = this.owner;
        // Calls the owner's cancellation hook before any other check, including the range test.
        archive.cancellation.invoke();
        if (i < 0 || i3 < 0 || i > bArr.length - i3) {
            Failures.fail("Failed requirement.");
            return;
        }
        long count = i3;
        long fileLimit = archive.maxEntrySize;
        long written = this.bytesWritten;
        // Limits are compared as remaining room (limit minus written) rather than as written plus
        // count. For example, maxEntrySize 100 with 90 written leaves 10, so a 20-byte write
        // throws.
        if (count > fileLimit - written || count > archive.maxTotalSize - archive.bytesWritten) {
            throw new DataException("压缩包解压后过大（单文件32MB，总计2GB），请拆分后导入", null);
        }
        long declared = this.declaredSize;
        // The same remaining-room test against the declared size, so an entry cannot produce more
        // bytes than it stated.
        if (count > declared - written) {
            throw new DataException("RAR实际解压大小与声明不符", null);
        }
        // track runs before the delegate write, but both counters advance only after that write
        // succeeds.
        archive.track(count);
        this.delegate.write(bArr, i, i3);
        this.bytesWritten += count;
        archive.bytesWritten += count;
    }

    /**
     * Single bytes go through the array path, so they get the same checks.
     */
    @Override // java.io.OutputStream
    public final void write(int i) throws IOException {
        write(new byte[]{(byte) i}, 0, 1);
    }
}
