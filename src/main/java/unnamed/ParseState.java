/*
 * Holds a found flag and an integer offset.
 */
package unnamed;

public final class ParseState {
    public boolean found;
    public int offset;
}
