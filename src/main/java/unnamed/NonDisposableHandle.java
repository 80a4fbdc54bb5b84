/*
 * A single shared handle whose dispose does nothing and whose d method returns false for any
 * failure passed in.
 */
package unnamed;

public final class NonDisposableHandle implements DisposableHandle, va {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    @Override
    public void dispose() {
    }

    @Override
    public boolean d(Throwable failure) {
        return false;
    }

    @Override
    public String toString() {
        return "NonDisposableHandle";
    }
}
