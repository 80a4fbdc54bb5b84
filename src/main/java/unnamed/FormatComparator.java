package unnamed;

import com.github.junrar.rarfile.BaseBlock;
import com.github.junrar.rarfile.FileHeader;

import java.util.function.Predicate;

/**
 * Header tests of ComicImporter, chosen by kind: 1 is an encrypted file entry, 2 is a header whose
 * block type junrar does not know.
 */
public final class FormatComparator implements Predicate<Object> {
    public final int kind;

    public FormatComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final boolean test(Object header) {
        switch (this.kind) {
            case 1:
                return ((FileHeader) header).isEncrypted();
            default:
                return ((BaseBlock) header).getHeaderType() == null;
        }
    }
}
