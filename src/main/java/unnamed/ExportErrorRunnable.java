package unnamed;

/**
 * On the UI thread, answers an export that failed: the export's pending result gets the "export"
 * error with the failure's message.
 */
public final class ExportErrorRunnable implements Runnable {
    public final ExportSession handler;
    public final Exception error;
    public final int kind;

    public ExportErrorRunnable(ExportSession handler, Exception error, int kind) {
        this.handler = handler;
        this.error = error;
        this.kind = kind;
    }

    @Override
    public final void run() {
        this.handler.finishWithError("export", this.error);
    }
}
