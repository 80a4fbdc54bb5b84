/*
 * Holds final start, end and duration values together with its own new TimedValueQueue. UNSET
 * fills all three values with -9223372036854775807, one above Long.MIN_VALUE.
 */
package unnamed;

import androidx.media3.common.util.TimedValueQueue;

public final class TimeRange2 {
    public static final TimeRange2 UNSET = new TimeRange2(-9223372036854775807L, -9223372036854775807L, -9223372036854775807L);
    public final long durationUs;
    public final long endUs;
    public final TimedValueQueue clock;
    public final long startUs;

    public TimeRange2(long startUs, long endUs, long durationUs) {
        this.startUs = startUs;
        this.endUs = endUs;
        this.durationUs = durationUs;
        this.clock = new TimedValueQueue();
    }
}
