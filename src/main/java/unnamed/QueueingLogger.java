/*
 * Implements Logger by turning each call into a LogRecord holding a level number, this logger's
 * marker and the arguments, and appending it to queue; message formats are not stored and every
 * isXxxEnabled check returns true. The varargs methods go through log, which drops a trailing
 * Throwable before enqueue; the others call enqueue directly. name, marker and queue are public
 * fields with no constructor setting them, so queue must be assigned before any logging call or
 * add throws NullPointerException.
 */
package unnamed;

import java.io.Serializable;
import java.util.Queue;

public final class QueueingLogger implements Logger, Serializable {
    public String name;
    public LogSource marker;
    public Queue queue;

    @Override
    public final void warn() {
        enqueue(1, null);
    }

    @Override
    public final void warnHeaderSkip(Object... objects) {
        log(2, "Unparseable {} header of declared size {} at position {} ({}); skipping to the next block", objects);
    }

    @Override
    public final void warnPropertyParse(Object... objects) {
        log(1, "Could not parse the System Property '{}' into an '{}'. Defaulting to '{}'", objects);
    }

    @Override
    public final void infoObject(Object object) {
        enqueue(2, new Object[]{object});
    }

    @Override
    public final void infoException(Exception exception) {
        enqueue(2, null);
    }

    /**
     * As in log, a Throwable given as last argument is left out of the recorded arguments.
     */
    @Override
    public final void infoWithArgs(String format, Object object, Object last) {
        if (last instanceof Throwable) {
            enqueue(2, new Object[]{object});
        } else {
            enqueue(2, new Object[]{object, last});
        }
    }

    @Override
    public final void info() {
        enqueue(2, null);
    }

    @Override
    public final void traceLongs(Long firstArg, Long secondArg) {
        enqueue(3, new Object[]{firstArg, secondArg});
    }

    @Override
    public final void traceObject(Object arg, String unused) {
        enqueue(3, new Object[]{arg});
    }

    @Override
    public final void traceMessage(String msg) {
        enqueue(3, null);
    }

    @Override
    public final boolean isTraceEnabled() {
        return true;
    }

    @Override
    public final boolean isDebugEnabled() {
        return true;
    }

    @Override
    public final boolean isInfoEnabled() {
        return true;
    }

    @Override
    public final boolean isErrorEnabled() {
        return true;
    }

    @Override
    public final boolean isWarnEnabled() {
        return true;
    }

    @Override
    public final String getName() {
        return this.name;
    }

    /**
     * Example: args {"a", 5, ex} with ex a Throwable records {"a", 5}; {"a", 5} is recorded as
     * given. A null args array throws NullPointerException at its length.
     */
    public final void log(int level, String message, Object[] args) {
        Throwable throwable;
        Object potentialThrowable = args.length != 0 ? args[args.length - 1] : null;
        if (potentialThrowable instanceof Throwable) {
            throwable = (Throwable) potentialThrowable;
        } else {
            throwable = null;
        }
        if (throwable != null) {
            // A trailing throwable is not recorded as an argument.
            if (args.length != 0) {
                // Copies all but the last element; an array holding only the throwable yields an
                // empty argument array.
                Object[] newArgs = new Object[args.length - 1];
                if (newArgs.length > 0) {
                    System.arraycopy(args, 0, newArgs, 0, newArgs.length);
                }
                enqueue(level, newArgs);
            } else {
                Failures.fail("non-sensical empty or null argument array");
                return;
            }
        } else {
            enqueue(level, args);
        }
    }

    /**
     * The record takes marker as it is at call time and args by reference, so later changes to a
     * passed array show in the queued record.
     */
    public final void enqueue(int level, Object[] args) {
        LogRecord logRecord = new LogRecord();
        System.currentTimeMillis();
        logRecord.level = level;
        logRecord.marker = this.marker;
        Thread.currentThread().getName();
        logRecord.args = args;
        this.queue.add(logRecord);
    }
}
