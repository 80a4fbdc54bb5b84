package unnamed;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

/**
 * One check of a focus wait: it ends when the keyboard shows or the deadline passes; until then it
 * asks for the keyboard again and checks 300 ms later.
 */
public final class FocusTimeout implements Runnable {
    public final FocusTimer timer;
    public final int generation;

    public FocusTimeout(FocusTimer timer, int generation) {
        this.timer = timer;
        this.generation = generation;
    }

    @Override
    public final void run() {
        FocusTimer timer = this.timer;
        InputView view = timer.trace;
        if (timer.generation != this.generation || !timer.waiting) {
            return;
        }
        if (view.connection != null && view.isImeVisible()) {
            timer.waiting = false;
            view.record("focus_ok");
        } else if (((Number) timer.clock.invoke()).longValue() >= timer.deadlineMs) {
            timer.waiting = false;
            view.record("focus_timeout");
        } else {
            view.requestFocus();
            ((InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(view, 0);
            timer.handler.postDelayed(new FocusTimeout(timer, this.generation), 300);
        }
    }
}
