/*
 * A completion node that, when invoked, walks the ChainFrame sequence starting after its cause. At
 * each frame it launches a fresh ChainedCompletion on that frame's node. It completes the owner
 * with owner.resultOf(job, value) only once no frame is left.
 */
package unnamed;

public final class ChainedCompletion extends JobChildNode {
    public final ChainFrame cause;
    public final CancelHandle owner;
    public final Object value;
    public final ChainJob job;

    public ChainedCompletion(CancelHandle owner, ChainJob job, ChainFrame cause, Object value) {
        this.owner = owner;
        this.job = job;
        this.cause = cause;
        this.value = value;
    }

    @Override
    public final void invoke(Throwable cause) {
        ChainFrame frame = CancelHandle.nextFrame(this.cause);
        CancelHandle owner = this.owner;
        ChainJob job = this.job;
        Object value = this.value;

        if (frame != null) {
            do {
                ChainedCompletion sc = new ChainedCompletion(owner, job, frame, value);
                // Any result other than yc0.k ends this invocation; the new ChainedCompletion
                // handed to launch holds the remaining frames.
                if (CoroutineLauncher.launch(frame.node, false, sc, 1) != yc0.k) {
                    return;
                }

                frame = CancelHandle.nextFrame(frame);
            } while (frame != null);
        }

        // Reached only when there were no frames, or when every launch returned yc0.k.
        Object result = owner.resultOf(job, value);
        owner.complete(result);
    }
}
