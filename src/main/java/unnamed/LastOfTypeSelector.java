/*
 * Pseudo-class selector node that records its source position in the base class and prints its
 * fixed selector text.
 */
package unnamed;

/**
 * :last-of-type pseudo selector
 */
public final class LastOfTypeSelector extends PseudoClassSelector {
    public LastOfTypeSelector(int line, int col, int offset) {
        super(line, col, offset);
    }

    @Override
    public String toString() {
        return ":last-of-type";
    }
}
