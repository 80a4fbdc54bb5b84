/*
 * Runs a chain of byte encoders in which each active stage reads the output buffer of the stage
 * before it, and the first stage reads the caller's source. encode does nothing until
 * flushEncoders has run, because buffers starts empty. flushEncoders flushes every encoder, keeps
 * the active ones in list order and caches their output buffers. encode then pumps data between
 * stages until none can move any. The last stage's buffer is left for the caller to drain.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public final class ByteBufferChain {
    public final FixedList encoders;
    public final ArrayList activeEncoders;
    public ByteBuffer[] buffers;
    public boolean finished;

    public ByteBufferChain(FixedList encoders) {
        this.encoders = encoders;
        this.activeEncoders = new ArrayList<>();
        this.buffers = new ByteBuffer[0];
        StreamFormat unsetFormat = StreamFormat.NOT_SET;
        this.finished = false;
    }

    public final void flushEncoders() {
        ArrayList activeEncoders = this.activeEncoders;
        activeEncoders.clear();
        this.finished = false;
        for (int i = 0; i < encoders.size(); i++) {
            StreamingByteEncoder e = (StreamingByteEncoder) encoders.get(i);
            e.flush();
            if (e.isActive()) {
                activeEncoders.add(e);
            }
        }
        // The array must be sized before the copy loop because getLastIndex reads its length; with
        // no active encoder it is empty and the loop never runs.
        this.buffers = new ByteBuffer[activeEncoders.size()];
        for (int i = 0; i <= getLastIndex(); i++) {
            this.buffers[i] = ((StreamingByteEncoder) activeEncoders.get(i)).getBuffer();
        }
    }

    public final int getLastIndex() {
        return this.buffers.length - 1;
    }

    public final boolean isFinished() {
        return this.finished
                && ((StreamingByteEncoder) this.activeEncoders.get(this.getLastIndex())).isFinished()
                && !this.buffers[this.getLastIndex()].hasRemaining();
    }

    public final boolean getHasActive() {
        return !this.activeEncoders.isEmpty();
    }

    public final void encode(ByteBuffer src) {
        boolean progress = true;
        // A stage runs only while its own output buffer is empty, so pending output stops it from
        // counting as progress again. For example, stage 0 fills buffer 0 and stage 1 consumes it
        // into buffer 1. Once buffer 1 holds unread bytes and stage 0 has nothing new, a pass
        // changes nothing and the method returns.
        while (progress) {
            progress = false;
            for (int i = 0; i <= this.getLastIndex(); i++) {
                if (!this.buffers[i].hasRemaining()) {
                    ArrayList activeEncoders = this.activeEncoders;
                    StreamingByteEncoder encoder = (StreamingByteEncoder) activeEncoders.get(i);
                    // A finished stage whose buffer is drained activates the next stage; the last
                    // stage has no successor.
                    if (encoder.isFinished()) {
                        if (!this.buffers[i].hasRemaining() && i < this.getLastIndex()) {
                            ((StreamingByteEncoder) activeEncoders.get(i + 1)).activate();
                        }
                    } else {
                        ByteBuffer input;
                        if (i > 0) {
                            input = this.buffers[i - 1];
                        } else if (src.hasRemaining()) {
                            input = src;
                        } else {
                            input = StreamingByteEncoder.EMPTY_BUFFER;
                        }
                        long available = input.remaining();
                        encoder.encode(input);
                        this.buffers[i] = encoder.getBuffer();
                        // Progress means input bytes were consumed or the stage now has output
                        // pending.
                        progress |= available - input.remaining() > 0L || this.buffers[i].hasRemaining();
                    }
                }
            }
        }
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof ByteBufferChain)) {
            return false;
        }
        FixedList otherEncoders = ((ByteBufferChain) other).encoders;
        FixedList encoders = this.encoders;
        if (encoders.size() != otherEncoders.size()) {
            return false;
        }
        for (int i = 0; i < encoders.size(); i++) {
            // Encoders are compared by reference, position by position.
            if (encoders.get(i) != otherEncoders.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.encoders.hashCode();
    }
}
