/*
 * Holds a count and a type code, and mapType translates the type code into another code.
 */
package unnamed;

public final class Dimensions {
    public final int count;
    public final int type;

    public Dimensions(int count, int type) {
        this.count = count;
        this.type = type;
    }

    /**
     * Only six type codes are mapped and any other gives 0; for example type 5 gives 11 and type
     * 22 gives 1073741824.
     */
    public final int mapType() {
        switch (this.type) {
            case 2:
                return 10;
            case 5:
                return 11;
            case 22:
                return 1073741824;
            case 23:
                return 15;
            case 29:
                return 12;
            case 42:
                return 16;
            default:
                return 0;
        }
    }
}
