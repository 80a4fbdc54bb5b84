/*
 * A plain mutable record of a buffer's flags, index and time value, with no logic.
 */
package unnamed;

public final class BufferInfo {
    public int flags;
    public int index;
    public long timeUs;
}
