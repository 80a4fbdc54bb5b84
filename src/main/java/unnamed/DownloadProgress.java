package unnamed;

/**
 * Progress of the offline download: the episode id, bytes stored, the total expected and a
 * message for the user (blank while all is well). The no-argument form is the idle state.
 */
public final class DownloadProgress {
    public final String id;
    public final long bytes;
    public final long total;
    public final String message;

    public DownloadProgress() {
        this("", 0L, 0L, "");
    }

    public DownloadProgress(String id, long bytes, long total, String message) {
        this.id = id;
        this.bytes = bytes;
        this.total = total;
        this.message = message;
    }
}
