/*
 * Seek map that estimates byte positions linearly from a SegmentIndex's total ticks, timescale and
 * data byte range. Each seek returns one estimated point, used as both seek targets.
 */
package unnamed;

import java.math.BigInteger;

public final class SeekMapImpl implements SeekMap {
    public final SegmentIndex segmentIndex;

    public SeekMapImpl(SegmentIndex segmentIndex) {
        this.segmentIndex = segmentIndex;
    }

    @Override // unnamed.SeekMap
    public final long getDurationUs() {
        SegmentIndex segmentIndex = this.segmentIndex;
        // 450000 ticks at timescale 90000 give 5000000 us; a timescale of 0 throws
        // ArithmeticException.
        return (segmentIndex.durationTicks * 1000000) / segmentIndex.timeBase.timescale;
    }

    @Override // unnamed.SeekMap
    public final SeekPoints getSeekPoints(long timeUs) {
        SegmentIndex segmentIndex = this.segmentIndex;
        long targetTicks = segmentIndex.timeBase.timescale * timeUs / 1000000L;
        long dataStart = segmentIndex.dataStart;
        BigInteger ticks = BigInteger.valueOf(targetTicks);
        long dataEnd = segmentIndex.dataEnd;
        // Interpolates the byte position linearly, backing off 30000 bytes, within the data bounds.
        long constrainValue = AndroidVersion.constrainValue(ticks.multiply(BigInteger.valueOf(dataEnd - dataStart)).divide(BigInteger.valueOf(segmentIndex.durationTicks)).longValue() + dataStart - 30000L, segmentIndex.dataStart, dataEnd - 1L);
        SeekPoint seekPoint = new SeekPoint(timeUs, constrainValue);
        return new SeekPoints(seekPoint, seekPoint);
    }

    @Override // unnamed.SeekMap
    public final boolean isSeekable() {
        return true;
    }
}
