package unnamed;

import java.util.concurrent.Executor;

/** Runs each task at once on the calling thread (the executor androidx.window hands its backend). */
public final class BillingFlow implements Executor {
    public final int kind;

    public BillingFlow(int kind) {
        this.kind = kind;
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
