package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

/**
 * Waits for the keyboard after a focus request on an InputView, until a deadline. Each reset
 * starts a new generation, so the checks of an earlier wait stop.
 */
public final class FocusTimer {
    public final InputView trace;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Function0 clock = SystemClock::uptimeMillis;
    public boolean waiting;
    public long deadlineMs;
    public int generation;

    public FocusTimer(InputView trace) {
        this.trace = trace;
    }

    public final void reset() {
        this.generation++;
        this.waiting = false;
    }
}
