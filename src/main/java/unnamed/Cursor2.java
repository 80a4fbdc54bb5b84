/*
 * Groups public mutable position, count, length and end or closed flags, with no behavior of its
 * own.
 */
package unnamed;

public final class Cursor2 {

    public int index;
    public int offset;
    public int count;
    public boolean eof;
    public boolean closed;
    public int length;
}
