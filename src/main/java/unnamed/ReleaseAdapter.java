/*
 * A continuation callback whose release passes the value to ObjectUtils.R and then returns that
 * same value unchanged.
 */
package unnamed;

public final class ReleaseAdapter extends ContinuationCallback {
    @Override
    public final Object release(Object obj) {
        ObjectUtils.R(obj);
        return obj;
    }

    public ReleaseAdapter(ee continuation, le context) {
        super(continuation, context);
    }
}
