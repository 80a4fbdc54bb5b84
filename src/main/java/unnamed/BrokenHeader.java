/*
 * Holds one RAR header that could not be read: its position, header type, declared size, a reason
 * text and a terminal flag, all printed by toString. The no-argument constructor sets variant 1,
 * which leaves every other field at its default and makes toString fall back to Object's form.
 */
package unnamed;

import com.github.junrar.rarfile.UnrarHeadertype;

public final class BrokenHeader {
    public final int variant;

    public long position;
    public Object headerType;
    public Object reason;
    public int declaredSize;
    public boolean terminal;

    public BrokenHeader(long position, UnrarHeadertype headerType, int declaredSize, String reason, boolean terminal) {
        this.variant = 0;
        this.position = position;
        this.headerType = headerType;
        this.declaredSize = declaredSize;
        this.reason = reason;
        this.terminal = terminal;
    }

    @Override
    public String toString() {
        // Only variant 0 reaches the casts to UnrarHeadertype and String, and only the
        // five-argument constructor sets variant 0, so the casts match the types it stored.
        switch (variant) {
            case 0:
                return "BrokenHeader{position=" + this.position
                        + ", headerType=" + (UnrarHeadertype) this.headerType
                        + ", declaredSize=" + this.declaredSize
                        + ", terminal=" + this.terminal
                        + ", reason='" + ((String) this.reason) + "'}";
            default:
                return super.toString();
        }
    }

    public BrokenHeader() {
        this.variant = 1;
    }
}
