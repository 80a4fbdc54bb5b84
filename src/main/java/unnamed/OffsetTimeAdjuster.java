/*
 * Wraps a seek map so both seek points from delegate keep their times and get config.offset added
 * to their byte positions. Other calls go to ForwardingSource, built on seekMapSource.
 */
package unnamed;

// 将委托源给出的 seek 位置按固定偏移量平移
public final class OffsetTimeAdjuster extends ForwardingSource {
    public final TimeConfig config;
    public final SeekMapSource delegate;

    public OffsetTimeAdjuster(TimeConfig time, SeekMapSource seekMapSource, SeekMapSource delegate) {
        super(seekMapSource);
        config = time;
        this.delegate = delegate;
    }

    @Override
    public final SeekPoints getSeekPoints(long timeUs) {
        SeekPoints seekPoints = delegate.getSeekPoints(timeUs);
        SeekPoint seekPoint = seekPoints.first;
        SeekPoint seekPoint2 = seekPoints.second;
        long offset = config.offset;
        // Example: position 1000 with offset 500 becomes 1500.
        return new SeekPoints(new SeekPoint(seekPoint.timeUs, seekPoint.position + offset), new SeekPoint(seekPoint2.timeUs, seekPoint2.position + offset));
    }
}
