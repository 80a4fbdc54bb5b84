/*
 * Continuation step that rethrows a failed result and otherwise returns the result unchanged.
 */
package unnamed;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.RestrictedContinuationImpl;

public final class ValueContinuation extends RestrictedContinuationImpl {
    @Override
    public final Object invokeSuspend(Object result) {
        ObjectUtils.throwOnFailure(result);
        return result;
    }

    public ValueContinuation(Continuation continuation) {
        super(continuation);
    }
}
