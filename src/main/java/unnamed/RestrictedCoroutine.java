/*
 * Base for coroutines that run only with the empty context: the constructor rejects any completion
 * carrying another context, and getContext always returns the empty one.
 */
package unnamed;

public abstract class RestrictedCoroutine extends f6 {
    public RestrictedCoroutine(ee completion) {
        super(completion);
        if (completion.getContext() != EmptyContext.INSTANCE) {
            Notifier.fail("Coroutines with restricted suspension must have EmptyCoroutineContext");
            throw null;
        }
    }

    @Override
    public final RequestContext getContext() {
        return EmptyContext.INSTANCE;
    }
}
