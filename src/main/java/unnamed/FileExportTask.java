/*
 * Copies sourceFile into the content at targetUri, opening it through the activity's content
 * resolver. Cancellation is checked at several points: once before starting, through the handler's
 * cancelled flag before and after every read and around the flush, and once more after both
 * streams close. Each check throws CancellationException. A result code other than -1
 * (Activity.RESULT_OK) cancels before anything is opened. Checked exceptions such as IOException
 * leave invoke unwrapped through sneakyThrow.
 */
package unnamed;

import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class FileExportTask implements Function0 {
    public final ExportSession handler;
    public final int resultCode;
    public final Uri targetUri;
    public final File sourceFile;

    public FileExportTask(int i, ExportSession exportHandler, Uri uri, File file) {
        this.handler = exportHandler;
        this.resultCode = i;
        this.targetUri = uri;
        this.sourceFile = file;
    }

    @Override
    public final Object invoke() {
        try {
            File file = this.sourceFile;
            ExportSession exportHandler = this.handler;
            exportHandler.ensureNotCancelled();
            // The result code is rejected before any stream is opened, so a cancelled picker never
            // touches the target.
            if (this.resultCode != -1) {
                throw new CancellationException("已取消导出");
            }
            // Mode "wt" truncates existing content, so a shorter export leaves no old bytes at the
            // end of the target.
            OutputStream openOutputStream = exportHandler.activity.getContentResolver().openOutputStream(this.targetUri, "wt");
            if (openOutputStream != null) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(file);
                    try {
                        AtomicBoolean atomicBoolean = exportHandler.cancelled;
                        atomicBoolean.getClass();
                        // Each pass reads up to 65536 bytes and writes only the count actually
                        // read.
                        byte[] bArr = new byte[65536];
                        while (true) {
                            // Checking both before and after the blocking read means a cancel
                            // raised during the read stops the copy before that chunk is written.
                            checkCancelled(atomicBoolean);
                            int read = fileInputStream.read(bArr);
                            checkCancelled(atomicBoolean);
                            // A negative count marks the end of the stream. A zero-byte read
                            // writes nothing and loops.
                            if (read < 0) {
                                break;
                            }
                            openOutputStream.write(bArr, 0, read);
                        }
                        checkCancelled(atomicBoolean);
                        openOutputStream.flush();
                        checkCancelled(atomicBoolean);
                    } catch (Throwable th) {
                        ObjectUtils.l(fileInputStream, th);
                        throw th;
                    }
                    // On success the input stream is closed first and the output second. On
                    // failure each stream is passed to ObjectUtils.l with the throwable before it
                    // is rethrown.
                    fileInputStream.close();
                } catch (Throwable th) {
                    ObjectUtils.l(openOutputStream, th);
                    throw th;
                }
                openOutputStream.close();
                // This final check runs after close, so a cancel arriving between flush and close
                // still throws even though the data was written.
                exportHandler.ensureNotCancelled();
                return Unit.INSTANCE;
            }
            // A null stream from the resolver ends in Failures.fail instead of a copy.
            Failures.fail("无法写入目标文件");
            return null;
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // The export's cancel flag, checked between the steps of the copy.
    public static void checkCancelled(AtomicBoolean cancelled) {
        if (cancelled.get()) {
            throw new CancellationException("已取消导出");
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
