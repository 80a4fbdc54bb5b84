package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * The source check of a picked document, which has nothing to check again: it returns Unit. The
 * kind is not stored: 4 is the only one built.
 */
public final class CancelCheck implements Function0 {
    public CancelCheck(int kind) {
    }

    @Override
    public final Object invoke() {
        return Unit.INSTANCE;
    }
}
