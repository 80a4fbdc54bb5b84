/*
 * Maps playback time to byte offsets in data made of equal-size blocks, so every seek point falls
 * on a block start. The block count and duration are fixed at construction, and every time
 * conversion goes through framesToUs.
 */
package unnamed;

import java.math.RoundingMode;

public final class BlockSeekMap implements SeekTable {
    public final SampleReader format;
    public final int bitrate;
    public final long dataStart;
    public final long frameCount;
    public final long durationUs;

    public BlockSeekMap(SampleReader sampleReader, int bitrate, long dataStart, long dataEnd) {
        this.format = sampleReader;
        this.bitrate = bitrate;
        this.dataStart = dataStart;
        // Integer division drops any partial block at the end of the data; for example, 4003 bytes
        // in 4-byte blocks gives 1000 blocks.
        this.frameCount = (dataEnd - dataStart) / sampleReader.readCount;
        this.durationUs = framesToUs(this.frameCount);
    }

    public final long framesToUs(long frames) {
        long scaled = frames * this.bitrate;
        long rate = this.format.sampleSize;
        int sdkInt = AndroidVersion.SDK_INT;
        // Computes frames times bitrate times 1,000,000, divided by sampleSize and rounded down;
        // with bitrate 1 and sampleSize 1000, 1000 frames is 1,000,000 µs.
        return AndroidVersion.scaleLargeValue(scaled, 1000000L, rate, RoundingMode.DOWN);
    }

    @Override
    public final boolean isSeekable() {
        return true;
    }

    @Override
    public final SeekPointPair getSeekPoints(long timeUs) {
        // Inverts framesToUs and rounds down. With bitrate 1 and sampleSize 1000, 2500 µs gives
        // index 2 at 2000 µs, which is below the target, so the pair also includes index 3 at 3000
        // µs.
        long targetIndex = (this.format.sampleSize * timeUs) / (this.bitrate * 1000000L);
        SampleReader sampleReader = this.format;
        long index = AndroidVersion.clamp(targetIndex, 0L, this.frameCount - 1);
        long position = this.dataStart + (sampleReader.readCount * index);
        long indexTimeUs = framesToUs(index);
        SeekPointEntry first = new SeekPointEntry(indexTimeUs, position);
        if (indexTimeUs >= timeUs || index == this.frameCount - 1) {
            return new SeekPointPair(first, first);
        }
        long nextIndex = index + 1;
        return new SeekPointPair(first, new SeekPointEntry(framesToUs(nextIndex), this.dataStart + (sampleReader.readCount * nextIndex)));
    }

    @Override
    public final long getDurationUs() {
        return this.durationUs;
    }
}
