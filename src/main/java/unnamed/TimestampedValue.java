package unnamed;

/** A cached value and the elapsedRealtime at which it was stored. */
public final class TimestampedValue {
    public final long timestamp;
    public final Object value;

    public TimestampedValue(long timestamp, Object value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
