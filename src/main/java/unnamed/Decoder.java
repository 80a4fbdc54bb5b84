/*
 * Decoder contract: dequeue and queue input buffers, dequeue output, flush, release, set start
 * time.
 */
package unnamed;

import androidx.media3.decoder.DecoderInputBuffer;

public interface Decoder {
    Object dequeueInputBuffer();

    void queueInputBuffer(DecoderInputBuffer buffer);

    Object dequeueOutputBuffer();

    void flush();

    void release();

    void setStartTime(long startTimeUs);
}
