package unnamed;

/**
 * Every mode behaves the same way. A non-null throwable cancels the job, while normal completion
 * (null) leaves it untouched. Unit is always returned.
 */
public final class CancelOnCompletion implements ActivationSource {
    public final int mode;
    public final Job2 job;

    public CancelOnCompletion(Job2 job, int i) {
        this.mode = i;
        this.job = job;
    }

    @Override
    public final Object apply(Object obj) {
        UnitValue unit = UnitValue.INSTANCE;
        Job2 job = this.job;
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
