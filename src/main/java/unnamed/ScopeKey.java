package unnamed;

/** Request tag of an image request that ImageInterceptor built itself, so it is not handled again. */
public final class ScopeKey {
    public final int kind;

    public ScopeKey(int kind) {
        this.kind = kind;
    }
}
