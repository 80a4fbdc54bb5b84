/*
 * Pseudo-class selector printed as :first-of-type; its three ints pass unchanged to the
 * superclass.
 */
package unnamed;

public final class FirstOfTypePseudoClass extends PseudoClassSelector {
    @Override
    public String toString() {
        return ":first-of-type";
    }

    public FirstOfTypePseudoClass(int i, int i2, int i3) {
        super(i, i2, i3);
    }
}
