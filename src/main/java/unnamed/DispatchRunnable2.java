package unnamed;

import android.net.Network;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.io.Serializable;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Dispatches on kind. Each kind casts first and second to its own types, so the constructor
 * arguments must match the kind, or run throws ClassCastException.
 */
public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Always kind 9. The server argument is not stored.
     */
    public DispatchRunnable2(AtomicBoolean stopped, LanTransferServer server, Socket socket) {
        this.kind = 9;
        this.first = stopped;
        this.second = socket;
    }

    public DispatchRunnable2(int n, Object first, Object second) {
        this.kind = n;
        this.first = first;
        this.second = second;
    }

    /**
     * Note the order: the serializable goes into first and the callback into second.
     */
    public DispatchRunnable2(ActivationCallback callback, Serializable serializable, int n) {
        this.kind = n;
        this.second = callback;
        this.first = serializable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                UpdateManager manager = (UpdateManager) this.first;
                ActivationCallback callback = (ActivationCallback) this.second;
                // No error is reported once the update manager is cancelled.
                if (manager.cancelled) return;
                callback.onError("app_update", "\u66f4\u65b0\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u5b89\u88c5\u6743\u9650", null);
                return;
            }
            case 1: {
                RendererEventDispatcher dispatcher = (RendererEventDispatcher) this.first;
                OffsetState counters = (OffsetState) this.second;
                synchronized (counters) {}
                PlayerState state = dispatcher.listener;
                int sdk = AndroidVersion.sdkInt;
                EventReporter reporter = state.player.eventReporter;
                EventTime time = reporter.createEventTime((PeriodId) reporter.periodTracker.currentPeriodId);
                reporter.sendEvent(time, 1013, new SimpleEvent(7));
                return;
            }
            case 2: {
                ((ExportHandler) this.first).finishWithSuccess(((File) this.second).getPath());
                return;
            }
            case 3: {
                RendererCallback rendererCallback = (RendererCallback) this.first;
                Cursor2 config = (Cursor2) this.second;
                RendererEventDispatcher dispatcher = ((CodecRenderer) rendererCallback.renderer).eventDispatcher;
                Handler handler = dispatcher.handler;
                // Without a handler the event is dropped.
                if (handler == null) return;
                handler.post(new EventDispatchTask(dispatcher, config, 2));
                return;
            }
            case 4: {
                PlaylistLoader loader = (PlaylistLoader) this.first;
                Uri uri = (Uri) this.second;
                // The flag is cleared before loading, so it is already false while load runs.
                loader.loadPending = false;
                loader.load(uri);
                return;
            }
            case 5: {
                Player player = (Player) this.first;
                PlaybackInfoUpdate update = (PlaybackInfoUpdate) this.second;
                // Subtracts the acknowledged operations and keeps the rest. Playback info is
                // applied only when the count reaches 0. The discontinuity flag and reason carry
                // over between updates until then.
                int remaining = player.pendingOperations -= update.operationCount;
                if (update.hasDiscontinuity) {
                    player.discontinuityReason = update.discontinuityReason;
                    player.hasPendingDiscontinuity = true;
                }
                if (remaining != 0) return;
                Timeline timeline = ((PlaybackUpdate) update.playbackInfo).timeline;
                // When the timeline goes from non-empty to empty, the masking index resets to -1
                // and the masking position to 0.
                if (!player.playbackInfo.timeline.isEmpty() && timeline.isEmpty()) {
                    player.maskingIndex = -1;
                    player.maskingPositionMs = 0L;
                }
                if (!timeline.isEmpty()) {
                    List timelines = Arrays.asList(((PlaylistTimeline) timeline).timelines);
                    // There must be exactly one child timeline per holder, or checkState fails.
                    CoroutineLauncher.checkState(timelines.size() == player.holders.size());
                    for (int i = 0; i < timelines.size(); ++i) {
                        ((MediaHolder) player.holders.get(i)).timeline = (Timeline) timelines.get(i);
                    }
                }
                // The position stays at this sentinel unless a pending discontinuity changed the
                // period or the requested position.
                long positionUs = -9223372036854775807L;
                boolean changed = false;
                if (player.hasPendingDiscontinuity) {
                    final PeriodId periodId = ((PlaybackUpdate) update.playbackInfo).periodId;
                    final PeriodId currentPeriodId = player.playbackInfo.periodId;
                    changed = !periodId.equals(currentPeriodId) || ((PlaybackUpdate) update.playbackInfo).requestedPositionUs != player.playbackInfo.positionUs;
                    if (changed) {
                        // For an empty timeline or an ad period, the requested position is used as
                        // is.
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
                            // Adds the period's offsetUs. Example: 5000000 requested plus an
                            // offset of 2000000 gives 7000000.
                            positionUs = requested + period.offsetUs;
                        }
                    }
                }
                else {
                    positionUs = -9223372036854775807L;
                }
                // The discontinuity is consumed whether or not it changed anything.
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
            case 7: {
                ((ActivationCallback) this.second).onResult(this.first);
                return;
            }
            case 8: {
                ActivationCallback callback = (ActivationCallback) this.second;
                Exception error = (Exception) this.first;
                callback.onError("session",
                        error instanceof IllegalArgumentException ? error.getMessage()
                        : "\u5bfc\u5165\u4f1a\u8bdd\u8bfb\u53d6\u6216\u56de\u6536\u5931\u8d25\uff0c\u6e90\u526f\u672c\u4fdd\u7559",
                        null);
                return;
            }
            case 9: {
                AtomicBoolean stopped = (AtomicBoolean) this.first;
                Socket socket = (Socket) this.second;
                // The stop flag is set before the socket is closed, so code that reacts to the
                // close already sees it as true.
                stopped.set(true);
                try {
                    socket.close();
                } catch (Throwable ignored) {}
                return;
            }
            case 10: {
                final ItemConsumer consumer = (ItemConsumer) this.first;
                consumer.accept((ItemEvent) this.second);
                return;
            }
            case 11: {
                final ResultSource source = (ResultSource) this.first;
                final ResultSink sink = (ResultSink) this.second;
                sink.deliver(source.compute());
                return;
            }
            case 12: {
                final MediaPeriodLoader loader = (MediaPeriodLoader) this.first;
                final SeekInfo seekInfo = (SeekInfo) this.second;
                SeekInfo applied;
                // When metadata exists, the given seek info is replaced, but the duration is still
                // read from the original.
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
                // Live only when the length is unknown and the duration equals the sentinel.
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
                // If already prepared, the change goes to the listener. Otherwise preparation is
                // finished.
                if (loader.prepared) {
                    loader.listener.onInfoChanged(loader.durationUs, seekInfo.isSeekable(), loader.live);
                    return;
                }
                loader.finishPrepare();
                return;
            }
            case 13: {
                LanTransferServer2 owner = (LanTransferServer2) this.first;
                LanTransferServer server = (LanTransferServer) this.second;
                try {
                    final Thread serverThread = server.serverThread;
                    // Waits at most 3 s. If the thread is still alive, the throw skips all
                    // deletion.
                    serverThread.join(3000L);
                    if (serverThread.isAlive()) {
                        throw new IllegalStateException("\u4f20\u8f93\u6b63\u5728\u6536\u5c3e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    }
                    else {
                        final File sessionDir = server.sessionDir;
                        owner.deleteSafely(sessionDir);
                        owner.deleteSafely(new File(owner.filesDir, "h2read/.Trash"));
                        SourceManager.instance.moveToTrash(owner.activity, sessionDir);
                    }
                }
                catch (final Throwable ignored) {}
                return;
            }
            case 14: {
                final LanTransferServer2 owner = (LanTransferServer2) this.first;
                final Network network = (Network) this.second;
                // Events for any other network are ignored.
                if (ObjectUtils.areEqual(owner.network, network)) {
                    owner.closeConnections();
                }
                return;
            }
            case 15: {
                final RendererEventDispatcher dispatcher = (RendererEventDispatcher) this.first;
                final SizeUpdate size = (SizeUpdate) this.second;
                final PlayerState state = dispatcher.listener;
                final int sdk = AndroidVersion.sdkInt;
                state.player.listeners.send(25, new SizeUpdateEvent(size));
                return;
            }
            default: {
                final RendererEventDispatcher dispatcher = (RendererEventDispatcher) this.first;
                final OffsetState counters = (OffsetState) this.second;
                // Entering and leaving the counters' monitor makes writes made under that lock
                // visible here before the counters are passed on.
                synchronized (counters) {}
                final PlayerState state = dispatcher.listener;
                final int sdk = AndroidVersion.sdkInt;
                final EventReporter reporter = state.player.eventReporter;
                final EventTime time = reporter.createEventTime((PeriodId) reporter.periodTracker.currentPeriodId);
                reporter.sendEvent(time, 1020, new CountersEvent(time, counters, 7));
                return;
            }
        }
    }
}
