package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.FunctionReferenceImpl;

public final class ActionTask extends FunctionReferenceImpl implements Function0 {
    public final int kind;

    public ActionTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra,
            int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    /**
     * Kind 0 calls ensureNotCancelled on an ExportHandler receiver. Every other kind runs an
     * LocalImportState. The receiver type must match kind, or the cast throws ClassCastException.
     */
    @Override
    public final Object invoke() {
        int kind = this.kind;
        Unit result = Unit.INSTANCE;
        Object receiver = this.receiver;
        switch (kind) {
            case 0:
                ((ExportSession) receiver).ensureNotCancelled();
                return result;
            default:
                ((LocalImportState) receiver).run();
                return result;
        }
    }
}
