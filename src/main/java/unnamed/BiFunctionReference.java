package unnamed;

import java.io.File;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * A reference to LinkResolver.checked(root, path). The kind is not stored: 2 is the only one built.
 */
public final class BiFunctionReference extends FunctionReferenceImpl implements Function2 {
    public BiFunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra, int kind) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object root, Object path) {
        return ((LinkResolver) this.receiver).checked((File) root, (File) path);
    }
}
