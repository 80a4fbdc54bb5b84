/*
 * A lazy filtering iterator over an underlying iterator, with two modes. Mode 0 yields the
 * elements a PredicateFn accepts. Mode 1 walks a CollectionHolder's elements and yields those that
 * its excluded collection also contains. hasNext looks ahead and parks the match in nextValue;
 * next hands it out and resets state so that the following hasNext searches again.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class FilterIterator extends AbstractIterator {
    public Object iterableWithIterator;

    public int mode;
    public Object nextValue;
    /**
     * Starts at 2 and returns to 2 after next consumes a value; it is 4 while a search runs, 3
     * once the source is exhausted, and 1 while nextValue holds a match.
     */
    public int state;
    public Iterator unfilteredIterator;

    public FilterIterator(CollectionHolder collectionHolder) {
        this();

        this.mode = 1;
        this.iterableWithIterator = collectionHolder;
        this.unfilteredIterator = collectionHolder.elements.iterator();
    }

    public FilterIterator() {
        this.state = 2;
    }

    public FilterIterator(Iterator iterator, PredicateFn predicateFunction) {
        this();
        this.mode = 0;
        this.unfilteredIterator = iterator;
        this.iterableWithIterator = predicateFunction;
    }

    @Override
    public final boolean hasNext() {
        // State 4 stays set if a search never finished, so a reentrant call, or any call after a
        // predicate threw, reaches InternalErrors.fail.
        if (this.state == 4) {
            InternalErrors.fail();
            return false;
        }
        // A category of 0 from StringFormat.kindOf answers true at once and a category of 2
        // answers false; any other category starts a search.
        int numberCategory = StringFormat.kindOf(this.state);
        if (numberCategory == 0) {
            return true;
        }
        if (numberCategory == 2) {
            return false;
        }
        // Set before the delegate or the filter is called, so reentry during the search is
        // detected.
        this.state = 4;
        Object objectAsResult = null;
        int mode = this.mode;
        Object filter = this.iterableWithIterator;
        Iterator delegate = this.unfilteredIterator;
        Object candidate;
        search:
        switch (mode) {
            case 0:
                do {
                    if (!delegate.hasNext()) {
                        this.state = 3;
                        break search;
                    }
                    candidate = delegate.next();
                } while (!((PredicateFn) filter).apply(candidate));
                objectAsResult = candidate;
                break;
            default:
                do {
                    if (!delegate.hasNext()) {
                        this.state = 3;
                        break search;
                    }
                    candidate = delegate.next();
                } while (!((CollectionHolder) filter).excluded.contains(candidate));
                objectAsResult = candidate;
                break;
        }
        this.nextValue = objectAsResult;
        // When exhaustion set state 3, nextValue stays null and false is returned.
        if (this.state != 3) {
            this.state = 1;
            return true;
        }
        return false;
    }

    @Override
    public final Object next() {
        if (hasNext()) {
            this.state = 2;
            Object nextValue = this.nextValue;
            // Cleared so the iterator does not keep a reference to the element it returned.
            this.nextValue = null;
            return nextValue;
        }
        throw new NoSuchElementException();
    }
}
