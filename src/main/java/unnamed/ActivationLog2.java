package unnamed;

import java.util.List;

/** One page of the drama feed or a search: the dramas, whether more follow, and the next cursor. */
public final class ActivationLog2 {
    public final List<DramaSeries> items;
    public final boolean hasMore;
    public final String cursor;

    public ActivationLog2(List<DramaSeries> items, boolean hasMore, String cursor) {
        this.items = items;
        this.hasMore = hasMore;
        this.cursor = cursor;
    }
}
