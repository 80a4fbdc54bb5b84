/*
 * Media-source exception for stream failures, offering message, cause and message-plus-cause
 * constructors.
 */
package unnamed;

public final class StreamException extends MediaSourceException {
    public StreamException(Throwable th) {
        super(th);
    }

    public StreamException(String str) {
        super(str);
    }

    public StreamException(String str, Throwable th) {
        super(str, th);
    }
}
