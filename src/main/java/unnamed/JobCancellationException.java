/*
 * A CancellationException tied to a kotlinx Job, with value equality over message, job and cause
 * and no captured stack trace.
 */
package unnamed;

import java.util.concurrent.CancellationException;
import kotlinx.coroutines.Job;

public final class JobCancellationException extends CancellationException
{
    public final transient Job job;
    
    public JobCancellationException(final String s, final Throwable t, final Job job) {
        super(s);
        this.job = job;
        if (t != null) {
            this.initCause(t);
        }
    }
    
    @Override
    public final boolean equals(final Object o) {
        // Equal when message, job and cause are all equal; hashCode mixes the same three, so equal
        // instances hash alike.
        return o == this || (o instanceof JobCancellationException && ObjectUtils.areEqual(((JobCancellationException)o).getMessage(), this.getMessage()) && ObjectUtils.areEqual(((JobCancellationException)o).job, this.job) && ObjectUtils.areEqual(((JobCancellationException)o).getCause(), this.getCause()));
    }
    
    @Override
    public final Throwable fillInStackTrace() {
        // Stores an empty stack instead of walking the current one, so these exceptions report no
        // frames.
        this.setStackTrace(new StackTraceElement[0]);
        return this;
    }
    
    @Override
    public final int hashCode() {
        final Throwable cause = this.getCause();
        return ((this.getMessage().hashCode() * 31 + this.job.hashCode()) * 31 + (cause != null ? cause.hashCode() : 0));
    }
    
    @Override
    public final String toString() {
        return super.toString() + "; job=" + this.job;
    }
}
