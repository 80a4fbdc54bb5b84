/*
 * Holds an immutable copy of the segment list with its offset and duration. endUs is their sum
 * (for example, 2,000,000 + 3,000,000 = 5,000,000) or is unset when either input is unset.
 */
package unnamed;

import com.google.common.collect.ImmutableList;
import java.util.List;

public final class PlaylistSegment {

    public final ImmutableList segments;
    public final long offsetUs;
    public final long durationUs;
    public final long endUs;

    public PlaylistSegment(List list, long offsetUs, long durationUs) {
        this.segments = ImmutableList.copyOf(list);
        this.offsetUs = offsetUs;
        this.durationUs = durationUs;
        // -9223372036854775807L 表示时间未设置
        if (offsetUs == -9223372036854775807L || durationUs == -9223372036854775807L) {
            this.endUs = -9223372036854775807L;
            return;
        }
        this.endUs = offsetUs + durationUs;
    }
}
