package unnamed;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import okio.Buffer;
import okio.Source;
import okio.Timeout;

/**
 * Reads a downloaded image out of its buffer. It holds ImageInterceptor's download permit: the
 * first close frees the buffer and releases the permit.
 */
public final class BufferSourceHolder implements Source {
    public final Buffer buffer;
    public final AtomicBoolean closed;

    public BufferSourceHolder(Buffer buffer, AtomicBoolean closed) {
        this.buffer = buffer;
        this.closed = closed;
    }

    @Override
    public long read(Buffer sink, long byteCount) throws IOException {
        if (closed.get()) {
            throw new IllegalStateException("closed");
        }
        return buffer.read(sink, byteCount);
    }

    @Override
    public Timeout timeout() {
        return Timeout.NONE;
    }

    @Override
    public void close() {
        if (closed.compareAndSet(false, true)) {
            buffer.clear();
            ImageInterceptor.connectionPermits.release();
        }
    }
}
