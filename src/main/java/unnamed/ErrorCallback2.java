package unnamed;

public interface ErrorCallback2 extends ResumedMarker {
    /**
     * Receives the throwable that ended the operation.
     */
    void onError(Throwable th);
}
