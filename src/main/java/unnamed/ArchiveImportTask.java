package unnamed;

import android.net.Uri;

import java.io.File;

public final class ArchiveImportTask implements Runnable {
    public final int mode;
    public final ExportHandler handler;
    public final File file;
    public final Uri uri;

    public ArchiveImportTask(int mode, ExportHandler exportHandler, Uri uri, File file) {
        this.file = file;
        this.handler = exportHandler;
        this.mode = mode;
        this.uri = uri;
    }

    @Override
    public final void run() {
        File file = this.file;
        ExportHandler exportHandler = this.handler;
        int mode = this.mode;
        Uri uri = this.uri;
        try {
            SourceFactory.process(new FileExportTask(mode, exportHandler, uri, file), new DocumentRenamer(exportHandler, uri), FileUtils.toSource(file));
            exportHandler.activity.runOnUiThread(new ExportDoneRunnable(1, exportHandler));
        } catch (Exception e) {
            exportHandler.activity.runOnUiThread(new ExportErrorRunnable(exportHandler, e, 1));
        }
    }
}
