package unnamed;

public final class ValueContinuation extends RestrictedCoroutine {
    @Override
    public final Object invokeSuspend(Object result) {
        // Rethrows a failure carried in result. Otherwise the result is returned unchanged.
        ObjectUtils.throwOnFailure(result);
        return result;
    }

    public ValueContinuation(ContinuationHandle continuation) {
        super(continuation);
    }
}
