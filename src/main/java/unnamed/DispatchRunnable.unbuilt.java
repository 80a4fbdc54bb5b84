// The library role of DispatchRunnable kind 11 (an R8-merged class) as the dump has it, left out of
// the build: it is media3 MediaPeriodQueue's lambda with DefaultAnalyticsCollector's private queue
// tracker inlined; the built kind 11 makes the public call that does the same. See the README.
abstract class DispatchRunnableLibraryRoles {
    public final void run() {
        switch (this.kind) {
            case 11:
                Tracker tracker = (Tracker) this.payload;
                TrackListBuilder trackListBuilder = (TrackListBuilder) this.target;
                Track track = (Track) this.callback;
                Holder holder = tracker.holder;
                AudioOffloadSupport tracks = trackListBuilder.build();
                Spec spec = holder.spec;
                PlaybackSource player = holder.player;
                player.getClass();
                spec.getClass();
                // The queue is replaced by a copy; with an empty list, playing and reading keep
                // their previous values.
                spec.queue = TrackQueue.copyOf(tracks);
                if (!tracks.isEmpty()) {
                    spec.playing = (Track) tracks.get(0);
                    // track must be non-null whenever the built list is non-empty.
                    track.getClass();
                    spec.reading = track;
                }
                // current is recomputed only when unset, so an existing current survives a queue
                // change.
                if (((Track) spec.current) == null) {
                    spec.current = Spec.findCurrent(player, (TrackQueue) spec.queue, (Track) spec.playing, (Options) spec.options);
                }
                spec.update(player.timeline());
                return;
        }
    }
}
