/*
 * Pairs two byte arrays; the constructor stores them without copying.
 */
package unnamed;

public final class BytePair {
    public final byte[] first;
    public final byte[] second;

    public BytePair(byte[] first, byte[] second) {
        this.first = first;
        this.second = second;
    }
}
