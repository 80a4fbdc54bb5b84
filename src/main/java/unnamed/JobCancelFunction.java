package unnamed;

public final class JobCancelFunction implements ActivationSource {
    public final int index;
    public final Job2 job;

    public JobCancelFunction(Job2 job, int i) {
        this.index = i;
        this.job = job;
    }

    @Override // unnamed.ActivationSource
    public final Object invoke(Object argument) {
        // Cancels the job for every index and argument. The throwable passed in is not forwarded
        // to cancel.
        switch (this.index) {
            default:
                Throwable cause = (Throwable) argument;
                this.job.cancel();
                return Unit.INSTANCE;
        }
    }
}
