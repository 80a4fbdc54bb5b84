/*
 * Extends a junrar BaseBlock copied from a parent record and reads header fields from the given
 * bytes. isHidden reports whether flag bit 128 (0x80) is set.
 */
package unnamed;

import com.github.junrar.io.Raw;
import com.github.junrar.rarfile.BaseBlock;
import org.slf4j.LoggerFactory;

public final class ExtendedHeader extends BaseBlock {
    static {
        LoggerFactory.getLogger(ExtendedHeader.class);
    }

    public ExtendedHeader(BaseBlock baseRecord, byte[] bytes) {
        super(baseRecord);
        Raw.readShortLittleEndian(bytes, 0);
        Raw.readIntLittleEndian(bytes, 2);
        // With flag 0x200 set, bytes must hold at least 7 entries, since offset 6 is read.
        if ((this.flags & 512) != 0) {
            byte value = bytes[6];
        }
    }

    public final boolean isHidden() {
        return (this.flags & 128) != 0;
    }
}
