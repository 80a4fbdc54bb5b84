/*
 * Static helpers over the gl0 sequence type: wrapping an iterator, building a failure-carrying
 * value from a source and a throwable, limiting a sequence to its first count elements, and
 * draining a sequence into a List or Set. The collectors read the sequence's iterator once, front
 * to back, and return shared values for the empty and one-element cases so that only larger inputs
 * allocate a new collection.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class FlowsKt extends kl0 {
    public static gl0 fromIterator(Iterator iterator) {
        return new vd(new sb(1, iterator));
    }

    public static gl0 flowFailure(mu source, Throwable exception) {
        return new lr(2, new u7(10, exception), source);
    }

    /**
     * A negative count is reported through sm.d and yields null; zero returns un.a without
     * touching the sequence; a vm instance handles the limit itself through a(count), and any
     * other sequence is wrapped in um.
     */
    public static gl0 take(gl0 sequence, int count) {
        if (count < 0) {
            sm.d(StringFormat.format("Requested element count ", count, " is less than zero."));
            return null;
        } else if (count == 0) {
            return un.a;
        } else {
            if (sequence instanceof vm) {
                return ((vm) sequence).a(count);
            }
            return new um(sequence, count, 1);
        }
    }

    /**
     * Empty input returns sn.k and a single element returns lw0.x(first); only two or more
     * elements build a new ArrayList in iteration order, so a, b, c gives [a, b, c].
     */
    public static List toList(gl0 sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return sn.k;
        }
        Object first = it.next();
        if (!it.hasNext()) {
            return lw0.x(first);
        }
        ArrayList list = new ArrayList();
        list.add(first);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }

    /**
     * LinkedHashSet keeps first-seen order and drops repeats, so a, b, a gives {a, b}; empty input
     * returns vn.k and a single element returns a8.D(first).
     */
    public static Set toSet(gl0 sequence) {
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return vn.k;
        }
        Object first = it.next();
        if (!it.hasNext()) {
            return a8.D(first);
        }
        LinkedHashSet set = new LinkedHashSet();
        set.add(first);
        while (it.hasNext()) {
            set.add(it.next());
        }
        return set;
    }

}
