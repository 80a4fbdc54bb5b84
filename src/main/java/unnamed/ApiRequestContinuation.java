/*
 * Runs one of three background actions as a two-argument suspend lambda, chosen by the mode field.
 * Mode 0 fetches the "allowance" record from ShortDramaApi, turns it into an ActivationLog and
 * caches it in ShortDramaApi.quota. Mode 1 fetches "capabilities" and returns the raw JSON. Any
 * other mode increments the counter held by DramaStore.pauseCount. invoke builds a fresh instance
 * of the same mode through create and runs it at once with Unit, so the lambda object acts as a
 * template and its argument value is never read.
 */
package unnamed;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.collections.MapsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

public final class ApiRequestContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the action; create copies it into every new instance, so a lambda keeps its mode
     * across invocations.
     */
    public final int mode;

    /**
     * The first argument is passed to super as the arity; create always passes 2.
     */
    public ApiRequestContinuation(int i2, Continuation continuation, int mode) {
        super(i2, continuation);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int m = this.mode;
        Unit unit = Unit.INSTANCE;
        // p1 is the lambda argument and p2 the caller's continuation; all three branches do the
        // same work, because the mode travels through create.
        switch (m) {
            case 0:
                return ((ApiRequestContinuation) create((Continuation) p2, p1)).invokeSuspend(unit);
            case 1:
                return ((ApiRequestContinuation) create((Continuation) p2, p1)).invokeSuspend(unit);
            default:
                return ((ApiRequestContinuation) create((Continuation) p2, p1)).invokeSuspend(unit);
        }
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Bridges the library's create(value, completion) order to the local (completion, value)
        // overload.
        return create(completion, value);
    }

    public final Continuation create(Continuation continuation, Object obj) {
        switch (this.mode) {
            case 0:
                return new ApiRequestContinuation(2, continuation, 0);
            case 1:
                return new ApiRequestContinuation(2, continuation, 1);
            default:
                return new ApiRequestContinuation(2, continuation, 2);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.mode) {
            case 0:
                Checks.checkResult(result);
                ActivationLog log;
                log = ShortDramaApi.quota;
                // Sends no parameters. Missing "limit" and "remaining" fields become -1, and
                // missing "vip" and "used" become false and 0, so a partial response still yields
                // a log.
                JSONObject response = ShortDramaApi.requestApi("allowance", MapsKt.emptyMap());
                {
                    boolean optBoolean = response.optBoolean("vip");
                    int optInt = response.optInt("used");
                    int optInt2 = response.optInt("limit", -1);
                    int optInt3 = response.optInt("remaining", -1);
                    ActivationLog activationLog = new ActivationLog(optBoolean, optInt, optInt2, optInt3);
                    // Overwrites the shared cache before returning, so later readers of
                    // ShortDramaApi.quota see this response.
                    ShortDramaApi.quota = activationLog;
                    return activationLog;
                }
            case 1:
                Checks.checkResult(result);
                ActivationLog log1;
                log1 = ShortDramaApi.quota;
                JSONObject response1 = ShortDramaApi.requestApi("capabilities", MapsKt.emptyMap());
                return response1;
            default:
                Checks.checkResult(result);
                DramaStore dramaStore = DramaStore.INSTANCE;
                int val;
                MediaBridge mediaBridge = DramaStore.pauseCount;
                // Returns the value from before the increment: with secondary at 3, it is set to 4
                // and 3 is returned; setValueAndNotify also informs observers.
                val = ((Number) (mediaBridge).secondary).intValue();
                mediaBridge.setValueAndNotify(new Integer(val + 1));
                return new Integer(val);
        }
    }
}
