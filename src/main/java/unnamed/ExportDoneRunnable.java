package unnamed;

/**
 * On the UI thread, answers a save whose copy into the picked document has finished: the export's
 * pending result gets true.
 */
public final class ExportDoneRunnable implements Runnable {
    public final int kind;
    public final ExportSession handler;

    public ExportDoneRunnable(int kind, ExportSession handler) {
        this.kind = kind;
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.finishWithSuccess(Boolean.TRUE);
    }
}
