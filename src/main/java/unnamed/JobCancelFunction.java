/*
 * Callback that cancels the held OkHttp Call each time it is invoked; it ignores the Throwable it
 * receives and returns Unit.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import okhttp3.Call;

public final class JobCancelFunction implements Function1 {
    public final int index;
    public final Call job;

    public JobCancelFunction(Call job, int i) {
        this.index = i;
        this.job = job;
    }

    @Override // unnamed.ActivationSource
    public final Object invoke(Object argument) {
        // Every index takes the default branch.
        switch (this.index) {
            default:
                Throwable cause = (Throwable) argument;
                this.job.cancel();
                return Unit.INSTANCE;
        }
    }
}
