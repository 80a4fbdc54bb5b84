/*
 * Wraps a MediaCodec with a HandlerThread, a static pool of reusable CodecMessage objects, a flush
 * signal and a slot for an error stored from elsewhere. flushAndWait empties the handler queue,
 * posts message 3 and blocks until the signal's flag turns true. throwPendingError rethrows any
 * stored error and clears it.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicReference;

public final class AsyncCodec {
    /**
     * Static, so every instance shares the same messages; obtainSession locks the deque itself
     * when taking from it.
     */
    public static final ArrayDeque<CodecMessage> pool = new ArrayDeque();
    public static final Object poolLock = new Object();
    public CodecHandler handler;
    public final HandlerThread thread;
    public boolean pendingFlush;
    public final MediaCodec codec;
    public final FlushSignal flushSignal;
    public final AtomicReference<RuntimeException> pendingError;

    public AsyncCodec(MediaCodec codec, HandlerThread thread) {
        FlushSignal signal = new FlushSignal();
        this.codec = codec;
        this.thread = thread;
        this.flushSignal = signal;
        this.pendingError = new AtomicReference();
    }

    /**
     * Reuses the first pooled message when there is one and otherwise allocates a new one, so an
     * empty pool never blocks.
     */
    public static CodecMessage obtainSession() {

        CodecMessage m;
        ArrayDeque<CodecMessage> d = pool;
        synchronized (d) {
            if (!d.isEmpty()) {
                m = d.removeFirst();
            } else {
                m = new CodecMessage();
            }

            return m;
        }
   
    }

    public final void flushAndWait() {
        // With pendingFlush unset the call returns at once and never touches handler.
        if (pendingFlush) {
            try {
                Handler h = this.handler;
                h.getClass();
                // Drops every queued callback and message, so nothing posted earlier runs before
                // the flush message.
                h.removeCallbacksAndMessages(null);
                FlushSignal sig = this.flushSignal;
                synchronized (sig) {
                    // The flag is cleared before message 3 is sent; clearing it afterwards could
                    // erase a quick reply and leave the wait below blocked.
                    sig.signaled = false;
                }
                h = this.handler;
                h.getClass();
                h.obtainMessage(3).sendToTarget();
                synchronized (sig) {
                    // Loops so a spurious wakeup from wait does not end the wait early.
                    while (!sig.signaled) {
                        sig.wait();
                    }
                }
            } catch (InterruptedException ie) {
                // Restores the interrupt status before surfacing the interruption as an unchecked
                // IllegalStateException.
                Thread.currentThread().interrupt();
                throw new IllegalStateException(ie);
            }
        }
    }

    public final void throwPendingError() {
        // getAndSet(null) takes and clears the error in one atomic step, so each stored error is
        // thrown at most once.
        RuntimeException err = this.pendingError.getAndSet(null);
        if (err != null) {
            throw err;
        }

    }
}
