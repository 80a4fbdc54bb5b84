/*
 * Completion handler that cancels an HTTP call when it is invoked with a failure; a null argument
 * leaves the call running.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;

public final class CancelOnCompletion implements Function1 {
    public final int mode;
    public final Call job;

    public CancelOnCompletion(Call job, int i) {
        this.mode = i;
        this.job = job;
    }

    /**
     * Every branch of the switch does the same thing, so mode does not change the outcome: a
     * non-null Throwable cancels job, null does nothing, and Unit is returned either way.
     */
    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        Call job = this.job;
        Throwable th = (Throwable) obj;
        switch (this.mode) {
            case 0:
                if (th != null) {
                    job.cancel();
                    break;
                }
                break;
            case 1:
                if (th != null) {
                    job.cancel();
                    break;
                }
                break;
            case 2:
                if (th != null) {
                    job.cancel();
                    break;
                }
                break;
            case 3:
                if (th != null) {
                    job.cancel();
                    break;
                }
                break;
            default:
                if (th != null) {
                    job.cancel();
                    break;
                }
                break;
        }
        return unit;
    }
}
