package unnamed;

import com.github.junrar.rarfile.FileHeader;

import kotlin.jvm.functions.Function1;

/** Sort keys, chosen by kind: 2 orders RAR entries by their name in the archive. */
public final class SortKeySelector implements Function1<Object, Comparable<?>> {
    public final int kind;

    public SortKeySelector(int kind) {
        this.kind = kind;
    }

    @Override
    public final Comparable<?> invoke(Object header) {
        return ((FileHeader) header).getFileName();
    }
}
