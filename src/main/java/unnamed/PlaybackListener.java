package unnamed;

public interface PlaybackListener {
    void onStart();
    void onBuffering(boolean onBuffering);
    void onProgress(long position, int durationMs);
    void onLoaded(ExtractorOutput mkv, ErrorDetail diag);
    void onFailure(ByteArrayReader data);
}
