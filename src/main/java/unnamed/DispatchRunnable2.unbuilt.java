// The library roles of DispatchRunnable2 (an R8-merged class) as the dump has them, left out of the
// build: kinds 1, 3, 15 and the default kind are media3 event-dispatcher lambdas with ExoPlayerImpl's
// private listener, analytics collector and renderer internals inlined, kinds 4 and 6 belong to the
// HLS playlist tracker (no HLS module here), kind 5 is ExoPlayerImpl's private handlePlaybackInfo
// and kind 12 ProgressiveMediaPeriod's private setSeekMapInternal. The built kinds 1, 3, 15 and
// default make the public listener call that does the same; nothing in the program creates the
// others. See the README.
abstract class DispatchRunnable2LibraryRoles {
    /**
     * Each kind casts the two stored objects, first and second, to the types that kind needs. Then
     * it forwards them to a player, loader or listener, so the same fields carry different
     * meanings per kind.
     */
    public final void run() {
        switch (this.kind) {
            case 1: {
                RendererEventDispatcher dispatcher = (RendererEventDispatcher) this.first;
                OffsetState counters = (OffsetState) this.second;
                // The empty synchronized block takes and releases the counters' monitor. Under the
                // Java memory model, this makes writes done under that lock visible here before
                // the event is sent.
                synchronized (counters) {}
                PlayerState state = dispatcher.listener;
                int sdk = AndroidVersion.sdkInt;
                EventReporter reporter = state.player.eventReporter;
                // The event is timed against whatever period the tracker holds as current when
                // this runs on the handler thread, not when it was posted.
                EventTime time = reporter.createEventTime((PeriodId) reporter.periodTracker.currentPeriodId);
                reporter.sendEvent(time, 1013, new SimpleEvent(7));
                return;
            }
            case 3: {
                RendererCallback rendererCallback = (RendererCallback) this.first;
                Cursor2 config = (Cursor2) this.second;
                RendererEventDispatcher dispatcher = ((CodecRenderer) rendererCallback.renderer).eventDispatcher;
                Handler handler = dispatcher.handler;
                // With no handler, the config is dropped and no event reaches the dispatcher's
                // listener.
                if (handler == null) return;
                handler.post(new EventDispatchTask(dispatcher, config, 2));
                return;
            }
            case 4: {
                PlaylistLoader loader = (PlaylistLoader) this.first;
                Uri uri = (Uri) this.second;
                loader.loadPending = false;
                loader.load(uri);
                return;
            }
            case 5: {
                Player player = (Player) this.first;
                PlaybackInfoUpdate update = (PlaybackInfoUpdate) this.second;
                // Only the last update of a batch applies the playback info. For example, with 3
                // pending operations and an update counting 2, remaining is 1 and the method
                // returns.
                int remaining = player.pendingOperations -= update.operationCount;
                // The discontinuity is recorded before the early return, so a later update that
                // brings the count to zero still reports it.
                if (update.hasDiscontinuity) {
                    player.discontinuityReason = update.discontinuityReason;
                    player.hasPendingDiscontinuity = true;
                }
                if (remaining != 0) return;
                Timeline timeline = ((PlaybackUpdate) update.playbackInfo).timeline;
                // When a non-empty timeline becomes empty, any masked seek index and position are
                // cleared.
                if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                    player.maskingIndex = -1;
                    player.maskingPositionMs = 0L;
                }
                if (!timeline.isEmpty()) {
                    List timelines = Arrays.asList(((PlaylistTimeline) timeline).timelines);
                    // checkState requires the playlist timeline to hold exactly one child timeline
                    // per media holder, since each holder gets the child at its own index.
                    CoroutineLauncher.checkState(timelines.size() == player.holders.size());
                    for (int i = 0; i < timelines.size(); ++i) {
                        ((MediaHolder) player.holders.get(i)).timeline = (Timeline) timelines.get(i);
                    }
                }
                // Long.MIN_VALUE + 1 is media3's unset time. It stays the position unless a
                // changed period or position supplies one.
                long positionUs = -9223372036854775807L;
                boolean changed = false;
                if (player.hasPendingDiscontinuity) {
                    final PeriodId periodId = ((PlaybackUpdate) update.playbackInfo).periodId;
                    final PeriodId currentPeriodId = player.playbackInfo.periodId;
                    // A discontinuity counts as a change if the period differs or the requested
                    // position differs from the current position.
                    changed = !periodId.equals(currentPeriodId) || ((PlaybackUpdate) update.playbackInfo).requestedPositionUs != player.playbackInfo.positionUs;
                    if (changed) {
                        // For an empty timeline or an ad period, the requested position is used as
                        // is. Otherwise the period's offset in its window is added. For example,
                        // requested 2_000_000 µs plus offset 500_000 µs gives 2_500_000 µs.
                        if (timeline.isEmpty() || ((PlaybackUpdate) update.playbackInfo).periodId.isAd()) {
                            positionUs = ((PlaybackUpdate) update.playbackInfo).requestedPositionUs;
                        }
                        else {
                            final PlaybackUpdate playbackUpdate = (PlaybackUpdate) update.playbackInfo;
                            final PeriodId id = playbackUpdate.periodId;
                            final long requested = playbackUpdate.requestedPositionUs;
                            final Object uid = id.uid;
                            final PeriodInfo period = player.period;
                            timeline.getPeriod(uid, period);
                            positionUs = requested + period.offsetUs;
                        }
                    }
                }
                else {
                    positionUs = -9223372036854775807L;
                }
                // The flag is cleared before the update, so the next batch starts with no pending
                // discontinuity.
                player.hasPendingDiscontinuity = false;
                player.updatePlaybackInfo((PlaybackUpdate) update.playbackInfo, 1, changed, player.discontinuityReason, positionUs, -1);
                return;
            }
            case 6: {
                final PlaylistRefresher refresher = (PlaylistRefresher) this.first;
                final PlaylistEntry entry = (PlaylistEntry) this.second;
                final ImageDecodeState state = refresher.tracker;
                final Uri uri = entry.uri;
                ((PlaylistLoader) ((PlaylistTracker) state.owner).parent.bundles.get(uri)).reload(true);
                return;
            }
            case 12: {
                final MediaPeriodLoader loader = (MediaPeriodLoader) this.first;
                final SeekInfo seekInfo = (SeekInfo) this.second;
                SeekInfo applied;
                if (loader.metadata == null) {
                    applied = seekInfo;
                }
                else {
                    applied = new FixedSeekInfo(-9223372036854775807L);
                }
                loader.seekInfo = applied;
                loader.durationUs = seekInfo.getDurationUs();
                final boolean lengthKnown = loader.lengthKnown;
                boolean live = false;
                // A stream counts as live only when its length is unknown and the seek info
                // reports unset duration. Live gives mode 7 and anything else gives mode 1.
                if (!lengthKnown && seekInfo.getDurationUs() == -9223372036854775807L) {
                    live = true;
                }
                loader.live = live;
                int mode;
                if (live) {
                    mode = 7;
                }
                else {
                    mode = 1;
                }
                loader.mode = mode;
                // After preparation, a change only notifies the listener of duration, seekability
                // and liveness. Before it, finishPrepare completes preparation instead.
                if (loader.prepared) {
                    loader.listener.onInfoChanged(loader.durationUs, seekInfo.isSeekable(), loader.live);
                    return;
                }
                loader.finishPrepare();
                return;
            }
            case 15: {
                final RendererEventDispatcher dispatcher = (RendererEventDispatcher) this.first;
                final SizeUpdate size = (SizeUpdate) this.second;
                final PlayerState state = dispatcher.listener;
                final int sdk = AndroidVersion.sdkInt;
                // Event 25 carries the size update to every registered player listener.
                state.player.listeners.send(25, new SizeUpdateEvent(size));
                return;
            }
            default: {
                final RendererEventDispatcher dispatcher = (RendererEventDispatcher) this.first;
                final OffsetState counters = (OffsetState) this.second;
                synchronized (counters) {}
                final PlayerState state = dispatcher.listener;
                final int sdk = AndroidVersion.sdkInt;
                final EventReporter reporter = state.player.eventReporter;
                final EventTime time = reporter.createEventTime((PeriodId) reporter.periodTracker.currentPeriodId);
                // This path is the same as kind 1 but sends event 1020. Its event carries the time
                // and the counters themselves, read after the lock above.
                reporter.sendEvent(time, 1020, new CountersEvent(time, counters, 7));
                return;
            }
        }
    }
}
