// The library role of BackgroundTask kind 1 (an R8-merged class) as the dump has it, left out of the
// build: it is media3 DefaultAudioSink's AudioTrack release task, whose pending-release count and
// executor are private to DefaultAudioSink; the built kind 1 keeps what is public. See the README.
abstract class BackgroundTaskLibraryRoles {
    public final void run() {
        switch (this.taskKind) {
            case 1:
                {
                    final AudioTrack audioTrack = (AudioTrack) this.firstArg;
                    final ReleaseListener listener = (ReleaseListener) this.secondArg;
                    final Handler handler = (Handler) this.thirdArg;
                    final Cursor2 cursor2 = (Cursor2) this.fourthArg;
                    // The finally block runs even if flush or release throws, so the listener and
                    // the reference count are always handled.
                    try {
                        audioTrack.flush();
                        audioTrack.release();
                        return;
                    } finally {
                        // Posts only while the handler's looper thread is alive; the listener is
                        // optional.
                        if (listener != null && handler.getLooper().getThread().isAlive()) {
                            handler.post(new EventsProvider1(
                                3, listener, cursor2));
                        }
                        // refCount is shared under LOCK. The task that brings it to 0 shuts the
                        // executor down and clears the field.
                        synchronized (ExecutorHolder.LOCK) {
                            int i = ExecutorHolder.refCount - 1;
                            ExecutorHolder.refCount = i;
                            if (i == 0) {
                                ExecutorHolder.executor.shutdown();
                                ExecutorHolder.executor = null;
                            }
                        }
                    }
                }
        }
    }
}
