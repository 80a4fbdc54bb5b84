package unnamed;

/**
 * Hands out the thread given at construction; it never changes.
 */
public final class ThreadWrapper extends ThreadSource {
    public final Thread thread;

    public ThreadWrapper(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final Thread getThread() {
        return this.thread;
    }
}
