package unnamed;

public interface Decoder {
    Object dequeueInputBuffer();

    void queueInputBuffer(InputBuffer buffer);

    Object dequeueOutputBuffer();

    void flush();

    void release();

    void setStartTime(long startTimeUs);
}
