package unnamed;

/** The format half of MediaBridge's kind 28 pair, with the listener the pair installs. */
public final class Format {
    public final int kind;
    public final Object target;
    public Object listener;

    public Format(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }
}
