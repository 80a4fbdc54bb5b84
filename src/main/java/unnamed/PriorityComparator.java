/*
 * Comparator with two orderings picked by type. Type 0 puts ParsedUrl objects whose host matches
 * the context string before those that do not. Any other type orders string keys by long positions
 * looked up in a map taken from the context.
 */
package unnamed;

import java.util.Comparator;
import java.util.LinkedHashMap;

public final class PriorityComparator implements Comparator {
    public final int type;
    public final Object context;

    public PriorityComparator(int type, Object context) {
        this.type = type;
        this.context = context;
    }

    @Override
    public final int compare(Object a, Object b) {
        int type;
        type = this.type;
        Object str = this.context;
        switch (type) {
            case 0:
                int priorityA = Checks.matches(((ParsedUrl)a).host, (String) str) ? 0 : 1;
                int priorityB = Checks.matches(((ParsedUrl)b).host, (String) str) ? 0 : 1;
                // Matching hosts rank 0 and others rank 1, so two matches or two misses compare
                // equal.
                return Integer.valueOf(priorityA).compareTo(priorityB);
            default:
                LinkedHashMap lookup = (LinkedHashMap) ((f1) str).m;

                NamedValue aVal = (NamedValue) lookup.get((String) a);
                // Keys absent from the map take Long.MAX_VALUE and sort last; with a at 5 and b
                // absent, the result is negative, so a comes first.
                long aPosition = aVal != null ? ((Number) aVal.value).longValue() : Long.MAX_VALUE;
                NamedValue bVal = (NamedValue) lookup.get((String) b);
                long bPosition = bVal != null ? ((Number) bVal.value).longValue() : Long.MAX_VALUE;

                return ((Comparable) aPosition).compareTo(bPosition);
        }
    }
}
