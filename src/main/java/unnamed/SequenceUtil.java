/*
 * Lets Java code wrap an iterator as a Kotlin Sequence and collect a sequence into a Set.
 */
package unnamed;

import java.util.Iterator;
import java.util.Set;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Sequence outlines that hand on to kotlin.sequences.SequencesKt. */
public final class SequenceUtil {
    private SequenceUtil() {
    }

    public static <T> Sequence<T> fromIterator(Iterator<? extends T> iterator) {
        // The cast only changes the generic type; the sequence reads this same iterator, so it can
        // be iterated only once.
        return SequencesKt.asSequence((Iterator<T>) iterator);
    }

    public static <T> Set<T> toSet(Sequence<? extends T> sequence) {
        return SequencesKt.toSet(sequence);
    }
}
