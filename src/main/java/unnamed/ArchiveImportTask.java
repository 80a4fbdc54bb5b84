package unnamed;

import android.net.Uri;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ArchiveImportTask implements Runnable {
    public final int mode;
    public final ExportSession handler;
    public final File file;
    public final Uri uri;

    public ArchiveImportTask(int mode, ExportSession exportHandler, Uri uri, File file) {
        this.file = file;
        this.handler = exportHandler;
        this.mode = mode;
        this.uri = uri;
    }

    @Override
    public final void run() {
        File file = this.file;
        ExportSession exportHandler = this.handler;
        int mode = this.mode;
        Uri uri = this.uri;
        try {
            process(new FileExportTask(mode, exportHandler, uri, file), new DocumentRenamer(exportHandler, uri), file.getName() + ".part");
            exportHandler.activity.runOnUiThread(new ExportDoneRunnable(1, exportHandler));
        } catch (Exception e) {
            exportHandler.activity.runOnUiThread(new ExportErrorRunnable(exportHandler, e, 1));
        }
    }

    /**
     * Runs the copy. When it fails, the picked document is renamed to partName so that the
     * unfinished copy does not pass for the book; a failed rename is added to the error as
     * suppressed, and the error is rethrown.
     */
    public static void process(Function0 copy, Function1 rename, String partName) {
        try {
            copy.invoke();
        } catch (Exception e) {
            try {
                if (!((Boolean) rename.invoke(partName)).booleanValue()) {
                    throw new IllegalStateException("未完成的导出文件未能标记");
                }
            } catch (Exception renameError) {
                e.addSuppressed(renameError);
            }
            throw ObjectUtils.<RuntimeException>sneaky(e);
        }
    }
}
