// The library role of BackgroundTask kind 1 (an R8-merged class) as the dump has it, left out of the
// build: it is media3 DefaultAudioSink's AudioTrack release task, whose pending-release count and
// executor are private to DefaultAudioSink; the built kind 1 keeps what is public; this is the part it drops. See the README.
abstract class BackgroundTaskLibraryRoles {
    // At the end of kind 1's finally block, after the listener is posted:
    final void releaseExecutor() {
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
