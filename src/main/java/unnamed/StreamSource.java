/*
 * Reads one multiplexed stream's incoming bytes from a read buffer, blocking on the stream's
 * monitor until data, end of stream, an error or close. Each read credits flow control: a
 * stream-level window update once enough bytes go unacknowledged, and connection-level credit for
 * every delivered byte. close discards the bytes still buffered and credits them back to the
 * connection.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;

public final class StreamSource implements ByteSource {
    public final long limit;
    public final MultiplexedStream source;
    /**
     * Set once the peer has ended the stream; after the buffer drains, read then returns -1.
     */
    public boolean finished = false;
    public boolean closed = false;
    public final SegmentBuffer receiveBuffer = new SegmentBuffer();
    public final SegmentBuffer readBuffer = new SegmentBuffer();

    public StreamSource(MultiplexedStream source, long limit, boolean finished) {
        this.source = source;
        this.limit = limit;
        this.finished = finished;
    }

    @Override // unnamed.ByteSource
    public final StreamTimeout getTimeout() {
        return this.source.readTimeout;
    }

    @Override // unnamed.ByteSource
    public final void close() {
        long discarded;
        MultiplexedStream stream = this.source;
        // Setting closed and notifying under the stream lock wakes any reader blocked in wait,
        // which then throws stream closed.
        synchronized (stream) {
            this.closed = true;
            SegmentBuffer buffer = this.readBuffer;
            discarded = buffer.size;
            buffer.clear();
            stream.notifyAll();
        }
        // Discarded bytes were never read, so their space in the connection window is returned
        // here.
        if (discarded > 0) {
            MultiplexedStream owner = this.source;
            byte[] empty = ByteUtils.EMPTY;
            owner.connection.updateConnectionFlowControl(discarded);
        }
        this.source.cancelIfNecessary();
    }

    @Override // unnamed.ByteSource
    public final long read(long byteCount, SegmentBuffer sink) {
        int state;
        try {
            long delivered = -1L;
            while (true) {
                MultiplexedStream stream = this.source;
                synchronized (stream) {
                    // Enter and exit bracket the blocking section, and the finally block runs exit
                    // on every path out, including thrown errors.
                    stream.readTimeout.enter();
                    try {
                        synchronized (stream) {
                            state = stream.errorCode;
                        }
                        IOException error = null;
                        // An error is ignored once the peer has finished, so the bytes already
                        // buffered and the end of stream are still delivered.
                        if (state != 0 && !this.finished) {
                            error = stream.errorException;
                            if (error == null) {
                                synchronized (stream) {
                                    state = stream.errorCode;
                                }
                                if (state == 0) {
                                    throw null;
                                }
                                error = new StreamErrorException(state);
                            }
                        }
                        // Checked before the buffer, so a closed source fails even when bytes
                        // remain.
                        if (this.closed) {
                            throw new IOException("stream closed");
                        }
                        SegmentBuffer buffer = this.readBuffer;
                        long available = buffer.size;
                        if (available > 0) {
                            // At most 8192 bytes are copied per call, and never more than
                            // requested or buffered; for example, 20000 buffered with 10000
                            // requested yields 8192.
                            long read = buffer.read(Math.min(byteCount, Math.min(8192L, available)), sink);
                            long total = stream.readBytesTotal + read;
                            stream.readBytesTotal = total;
                            long unacknowledged = total - stream.readBytesAcknowledged;
                            // A window update is sent once half the initial window this side
                            // advertised is unacknowledged, for example 32767 bytes for a window of
                            // 65535. No update is sent after an error.
                            if (error == null && unacknowledged >= stream.connection.localSettings.initialWindowSize() / 2) {
                                stream.connection.writeWindowUpdateLater(unacknowledged, stream.id);
                                // Resetting the acknowledged count means the next update carries
                                // only bytes read after this one.
                                stream.readBytesAcknowledged = stream.readBytesTotal;
                            }
                            delivered = read;
                            break;
                        }
                        // Reached only when the buffer is empty, so buffered bytes are always
                        // delivered before an error or the end is reported.
                        if (this.finished || error != null) {
                            if (error != null) {
                                throw error;
                            }
                            return -1L;
                        }
                        try {
                            // wait releases the stream monitor so the writer can fill the buffer
                            // and notify; the loop then re-checks every condition.
                            stream.wait();
                        } catch (InterruptedException interrupted) {
                            Thread.currentThread().interrupt();
                            // The interrupt flag is restored before the conversion to an I/O
                            // exception, so callers can still see it.
                            throw new InterruptedIOException();
                        }
                    } finally {
                        stream.readTimeout.exit();
                    }
                }
            }
            // Runs outside the stream lock; delivered always holds the count just read, because
            // the loop only breaks after setting it.
            this.source.connection.updateConnectionFlowControl(delivered);
            return delivered;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    // Rethrows any throwable unchecked, so checked exceptions pass through without a throws clause.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
