package unnamed;

public final class ActionTask extends BaseRequest implements Worker {
    public final int kind;

    public ActionTask(int arity, Object receiver, Class owner, String name, String signature, int flags, int extra,
            int kind) {
        super(arity, receiver, owner, name, signature, flags, extra);
        this.kind = kind;
    }

    /**
     * Kind 0 calls ensureNotCancelled on an ExportHandler receiver. Every other kind runs an
     * Action2. The receiver type must match kind, or the cast throws ClassCastException.
     */
    @Override
    public final Object invoke() {
        int kind = this.kind;
        NoResult result = NoResult.INSTANCE;
        Object receiver = this.receiver;
        switch (kind) {
            case 0:
                ((ExportHandler) receiver).ensureNotCancelled();
                return result;
            default:
                ((Action2) receiver).run();
                return result;
        }
    }
}
