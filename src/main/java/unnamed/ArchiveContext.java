package unnamed;

import java.io.File;
import java.io.OutputStream;

import kotlin.jvm.functions.Function0;

/**
 * The budgets of one archive extraction: the largest entry, the largest total, the free space that
 * must stay on the output volume, and the cancellation check. bytesWritten counts every byte that
 * reached an output, over all entries.
 */
public final class ArchiveContext {
    public final File outputDir;
    public final long maxEntrySize;
    public final long maxTotalSize;
    public final long reserveBytes;
    public final Function0 cancellation;
    public long bytesWritten;

    public ArchiveContext(File outputDir, long maxEntrySize, long maxTotalSize, long reserveBytes, Function0 cancellation) {
        this.outputDir = outputDir;
        this.maxEntrySize = maxEntrySize;
        this.maxTotalSize = maxTotalSize;
        this.reserveBytes = reserveBytes;
        this.cancellation = cancellation;
    }

    // Wraps the output of one entry whose header declares declaredSize bytes.
    public final OutputStream track(OutputStream out, long declaredSize) {
        return new SizeLimitedOutputStream(this, declaredSize, out);
    }

    // Called before count bytes are written: the reserve must still be free after them.
    public final void track(long count) throws DataException {
        if (outputDir.getUsableSpace() - count < reserveBytes) {
            throw new DataException("存储空间不足，无法导入漫画，原文件保留", null);
        }
    }
}
