/*
 * Reads per-sample sizes from a compact size table held in a DataAtom. The first constructor moves
 * to offset 12, takes the entry width in bits from the low byte of the first int and the sample
 * count from the next int. Each nextSampleSize call then consumes one entry.
 */
package unnamed;

public final class SampleReader implements SampleSource {
    public final int sampleCount;
    public final int sampleSize;
    public int readCount;
    public int lastByte;
    public final Object reader;

    public SampleReader(DataAtom atom) {
        ByteArrayReader parsableByteArray = atom.data;
        this.reader = parsableByteArray;
        parsableByteArray.setPosition(12);
        // & 255 keeps only the low byte; a value of 8, 16 or anything else selects how
        // nextSampleSize reads.
        this.sampleSize = parsableByteArray.readInt() & 255;
        this.sampleCount = parsableByteArray.readInt();
    }

    /**
     * Returns -1 rather than one shared size.
     */
    @Override
    public int fixedSampleSize() {
        return -1;
    }

    @Override
    public int sampleCount() {
        return this.sampleCount;
    }

    /**
     * Widths 8 and 16 read one unsigned byte or unsigned short per call; any other width reads
     * 4-bit entries, and readCount and lastByte carry the shared byte between calls.
     */
    @Override
    public int nextSampleSize() {
        ByteArrayReader parsableByteArray = (ByteArrayReader) this.reader;
        int i = this.sampleSize;
        if (i == 8) {
            return parsableByteArray.readUnsignedByte();
        }
        if (i == 16) {
            return parsableByteArray.readUnsignedShort();
        }
        // 4-bit entries: two samples share one byte, high nibble first
        if (this.readCount++ % 2 == 0) {
            // For example, with byte 0xA3 the even call stores it in lastByte and returns 10, and
            // the next odd call returns 3 from lastByte without reading.
            return ((this.lastByte = parsableByteArray.readUnsignedByte()) & 240) >> 4;
        }
        return this.lastByte & 15;
    }

    /**
     * Sets every field from its argument except the first, which is not stored.
     */
    public SampleReader(int i, int sampleCount, int sampleSize, int readCount, int lastByte, byte[] reader) {
        this.sampleCount = sampleCount;
        this.sampleSize = sampleSize;
        this.readCount = readCount;
        this.lastByte = lastByte;
        this.reader = reader;
    }
}
