/*
 * Mutable pair of long start and end values; the no-argument constructor sets both to one above
 * Long.MIN_VALUE.
 */
package unnamed;

public final class TimeRange {
    public long start;
    public long end;

    public TimeRange() {
        // Both values start unset
        this.start = -9223372036854775807L;
        this.end = -9223372036854775807L;
    }

    public TimeRange(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
