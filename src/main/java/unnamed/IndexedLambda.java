package unnamed;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * A file's canonical form, for LinkResolver. The kind is not stored: 0 is the only one built.
 */
public final class IndexedLambda implements Function1 {
    public IndexedLambda(int kind) {
    }

    @Override
    public final Object invoke(Object file) {
        try {
            return ((File) file).getCanonicalFile();
        } catch (Exception e) {
            throw ObjectUtils.<RuntimeException>sneaky(e);
        }
    }
}
