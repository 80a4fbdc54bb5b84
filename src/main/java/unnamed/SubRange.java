/*
 * Mutable holder of two counts and a scale; the count setters keep only the low 32 bits, while
 * scale is set directly.
 */
package unnamed;

public final class SubRange {
    public long highCount;
    public long lowCount;
    public long scale;

    public final void setHighCount(long value) {
        // -1 becomes 4294967295, and 4294967301 becomes 5.
        this.highCount = value & 4294967295L;
    }

    public final void setLowCount(long value) {
        this.lowCount = value & 4294967295L;
    }

    @Override
    public final String toString() {
        return "SubRange[\n  lowCount=" + this.lowCount + "\n  highCount=" + this.highCount + "\n  scale=" + this.scale + "]";
    }
}
