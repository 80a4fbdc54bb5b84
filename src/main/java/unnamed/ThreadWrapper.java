/*
 * Coroutine event loop bound to a thread supplied at construction; getThread returns that same
 * thread unchanged.
 */
package unnamed;

import kotlinx.coroutines.EventLoopImplBase;

public final class ThreadWrapper extends EventLoopImplBase {
    public final Thread thread;

    public ThreadWrapper(Thread thread) {
        this.thread = thread;
    }

    @Override
    public final Thread getThread() {
        return this.thread;
    }
}
