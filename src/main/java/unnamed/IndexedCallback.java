package unnamed;

import java.io.File;

import kotlin.jvm.functions.Function1;

/**
 * Makes one directory and tells whether it was made, for LinkResolver. The kind is not stored: 2
 * is the only one built.
 */
public final class IndexedCallback implements Function1 {
    public IndexedCallback(int kind) {
    }

    @Override
    public final Object invoke(Object file) {
        return ((File) file).mkdir();
    }
}
