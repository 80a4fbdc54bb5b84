package unnamed;

import org.json.JSONObject;

/**
 * mode picks the body. Mode 0 refreshes the cached allowance, mode 1 returns capabilities, and any
 * other value bumps the pause counter. create passes the mode on to every new instance.
 */
public final class ApiRequestContinuation extends SuspendLambdaBase implements SuspendFunction2 {
    public final int mode;

    public ApiRequestContinuation(int i2, ee continuation, int mode) {
        super(i2, continuation);
        this.mode = mode;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        int m = this.mode;
        rw0 unit = rw0.a;
        switch (m) {
            case 0:
                return ((ApiRequestContinuation) create((ee) p2, p1)).invokeSuspend(unit);
            case 1:
                return ((ApiRequestContinuation) create((ee) p2, p1)).invokeSuspend(unit);
            default:
                return ((ApiRequestContinuation) create((ee) p2, p1)).invokeSuspend(unit);
        }
    }

    @Override
    public final ee create(ee continuation, Object obj) {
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
                JSONObject response = ShortDramaApi.requestApi("allowance", tn.k);
                {
                    boolean optBoolean = response.optBoolean("vip");
                    int optInt = response.optInt("used");
                    // Missing limit and remaining default to -1, so absence differs from zero;
                    // used defaults to 0.
                    int optInt2 = response.optInt("limit", -1);
                    int optInt3 = response.optInt("remaining", -1);
                    ActivationLog activationLog = new ActivationLog(optBoolean, optInt, optInt2, optInt3);
                    // Every successful allowance response replaces the shared quota.
                    ShortDramaApi.quota = activationLog;
                    return activationLog;
                }
            case 1:
                Checks.checkResult(result);
                ActivationLog log1;
                log1 = ShortDramaApi.quota;
                JSONObject response1 = ShortDramaApi.requestApi("capabilities", tn.k);
                // The capabilities response is returned raw and not cached.
                return response1;
            default:
                Checks.checkResult(result);
                DramaStore dramaStore = DramaStore.INSTANCE;
                int val;
                MediaBridge mediaBridge = DramaStore.pauseCount;
                // secondary must hold a Number, or the cast fails.
                val = ((Number) (mediaBridge).secondary).intValue();
                mediaBridge.setValueAndNotify(new Integer(val + 1));
                // Returns the count from before the increment: a stored 3 becomes 4 and 3 is
                // returned.
                return new Integer(val);
        }
    }
}
