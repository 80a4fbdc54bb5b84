package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;

/**
 * Connects the channel to playback sessions. At most one session is current, and events from any
 * other session are dropped.
 */
public final class DramaPlayerBridge {
    public final Context context;
    public final Dispatcher channel;
    public final TaskScope scope;
    public final io.flutter.embedding.engine.renderer.e renderer;
    public final Messenger messenger;
    public final Handler handler;
    public int sessionCounter;
    public ActivationRequest currentSession;
    public final List<CancelSignal> subscriptions;

    public DramaPlayerBridge(Context context, ConnectionCleaner sc, io.flutter.embedding.engine.renderer.e renderer, Messenger messenger) {
        this.context = context;
        this.renderer = renderer;
        this.messenger = messenger;
        this.channel = new Dispatcher(sc, "h2read/drama");
        ExceptionHandler exceptionHandler = new ExceptionHandler();
        SchedulingDispatcher defaultDispatcher = DispatcherRegistry.defaultDispatcher;
        this.scope = MapsKt.createScope(Timeouts.plus(exceptionHandler, DefaultDispatchers.main.immediate));
        // Handler on the main looper. Session progress tasks are posted here and removed on stop.
        this.handler = new Handler(Looper.getMainLooper());
        MediaBridge progress = DramaStore.progressState;
        BridgeListener progressListener = new BridgeListener(this, 0);

        ((CopyOnWriteArrayList) progress.primary).add(progressListener);

        // These subscriptions are invoked in dispose to end the listener registrations above.
        CancelableDispatcher progressSubscription = new CancelableDispatcher(0, progress, progressListener);
        MediaBridge pause = DramaStore.pauseCount;
        BridgeListener pauseListener = new BridgeListener(this, 1);

        ((CopyOnWriteArrayList) pause.primary).add(pauseListener);

        CancelableDispatcher pauseSubscription = new CancelableDispatcher(0, pause, pauseListener);
        this.subscriptions = ArraysKt.listOf(new CancelSignal[]{progressSubscription, pauseSubscription});
        this.channel.setHandler(new ChannelHandler(12, this));
    }

    /**
     * Returns null when there is no quota record.
     */
    public static final Map quotaToMap(DramaPlayerBridge ch, ActivationLog pl) {
        Map result;
        if (pl != null) {
            result = MapsKt.mapOf(new NamedValue[]{new NamedValue("vip", pl.vip), new NamedValue("used", pl.used), new NamedValue("limit", pl.limit), new NamedValue("remaining", pl.remaining)});
        } else {
            result = null;
        }

        return result;
    }

    public static final NamedValue exceptionToError(DramaPlayerBridge ch, Exception ex) {
        String msg;
        // Types are checked in order, and the first match decides the error kind. A null message
        // becomes an empty string.
        if (ex instanceof QuotaExceededException) {
            msg = ((Throwable) ex).getMessage();
            if (msg == null) {
                msg = "";
            }

            return new NamedValue("quota", msg);
        } else if (ex instanceof ServiceUnavailableException) {
            msg = ((Throwable) ex).getMessage();
            if (msg == null) {
                msg = "";
            }

            return new NamedValue("closed", msg);
        } else if (ex instanceof FormatException) {
            msg = ((Throwable) ex).getMessage();
            if (msg == null) {
                msg = "";
            }

            return new NamedValue("format", msg);
        } else if (ex instanceof IOException) {
            msg = ((Throwable) ex).getMessage();
            if (msg != null) {
                // Overly long messages are replaced by the generic network error
                String mz = ((String) msg).length() > 100 ? null : msg;
                msg = mz;
            }

            if (msg == null) {
                msg = "短剧网络连接失败，请重试";
            }

            return new NamedValue("network", msg);
        } else {
            // Parsing and state errors map to format; anything else maps to unknown.
            return !(ex instanceof JSONException) && !(ex instanceof IllegalArgumentException) && !(ex instanceof IllegalStateException) && !(ex instanceof ClassCastException) && !(ex instanceof NullPointerException) ? new NamedValue("unknown", "短剧加载失败，请重试") : new NamedValue("format", "短剧数据异常，请重试");
        }
    }

    public static final void sendEvent(DramaPlayerBridge ch, ActivationRequest rq, String type, Map payload) {
        // Identity check, so events from a stopped or replaced session are dropped.
        if (ch.currentSession == rq) {
            Dispatcher channel = ch.channel;
            NamedValue[] values = new NamedValue[2];
            values[0] = new NamedValue("session", rq.id);
            values[1] = new NamedValue("type", type);
            channel.invokeMethod("event", MapsKt.plus(MapsKt.mapOf(values), payload), null);
        }
    }

    public static Map episodeToMap(EpisodeInfo e) {
        return MapsKt.mapOf(new NamedValue[]{new NamedValue("id", e.id), new NamedValue("number", e.number), new NamedValue("title", e.title), new NamedValue("duration", e.duration), new NamedValue("available", e.available)});
    }

    public static Map downloadProgressToMap() {
        DownloadProgress m = (DownloadProgress) DramaStore.progressState.secondary;
        NamedValue id = new NamedValue("id", m.id);
        NamedValue bytes = new NamedValue("bytes", m.bytes);
        NamedValue total = new NamedValue("total", m.total);
        NamedValue message = new NamedValue("message", m.message);
        CancelHandle downloadJob = DramaStore.downloadJob;
        // running is true only while a job exists and its state is still incomplete.
        boolean running = downloadJob != null && downloadJob.getState() instanceof Incomplete;
        return MapsKt.mapOf(new NamedValue[]{id, bytes, total, message, new NamedValue("running", running)});
    }

    public static Map dramaToMap(DramaSeries d) {
        return MapsKt.mapOf(new NamedValue[]{new NamedValue("id", d.id), new NamedValue("title", d.title), new NamedValue("cover", d.cover), new NamedValue("intro", d.intro), new NamedValue("episodeCount", d.episodeCount)});
    }

    public final void launchAction(CallResult context, ActivationSource notificationId) {
        ActivationTask task = new ActivationTask(context, notificationId, this, null);
        MapsKt.launch(this.scope, null, task, 3);
    }

    /**
     * Teardown runs only for an open session, guarded by closed. Repeat calls just clear
     * currentSession.
     */
    public final void stopCurrentSession() {
        ActivationRequest sessionRecord = this.currentSession;
        if (sessionRecord != null && !sessionRecord.closed) {
            // closed is set first so a progress task already running sees it and stops reposting.
            sessionRecord.closed = true;
            sessionRecord.bridge.handler.removeCallbacks(sessionRecord.progressTask);
            CancelHandle connection = sessionRecord.prepareJob;
            if (connection != null) {
                connection.cancel(null);
            }

            connection = sessionRecord.startJob;
            if (connection != null) {
                connection.cancel(null);
            }

            sessionRecord.bridge.messenger.send(Boolean.FALSE);
            Player player = sessionRecord.player;
            sessionRecord.player = null;
            if (player != null) {
                // Player teardown errors are swallowed so codec release and later cleanup still
                // run.
                try {
                    player.reset();
                    player.playerEvents.sendPlaybackState(1, player.getState());
                    player.setOutput(null);
                    ArrayBackedList empty = ArrayBackedList.EMPTY;
                    long positionUs = player.metadata.positionUs;
                    new PlayerEngine(empty);
                } catch (Throwable e) {
                }
            }

            if (player != null) {
                try {
                    player.close();
                } catch (Throwable e) {
                }
            }

            try {
                // Clearing the callback may throw, which is ignored. release runs either way.
                sessionRecord.codec.setCallback(null);
            } catch (Throwable e) {
            }

            sessionRecord.codec.release();
            DataRef ss = sessionRecord.dataRef;
            VideoSource su = sessionRecord.videoSource;
            TaskScope scope = sessionRecord.bridge.scope;
            DispatcherHolder main = DispatcherHolder.instance;
            BlockingDispatcher io = DispatcherRegistry.ioDispatcher;
            // Source cleanup is launched on the scope with the io dispatcher rather than run
            // inline.
            MapsKt.launch(scope, Timeouts.plus(main, io), new RedeemCardCoroutine(ss, su, null), 2);
        }

        // Cleared even when there was no open session.
        this.currentSession = null;
    }

    public final void dispose() {
        // The session stops first, then the listeners, channel handler and scope are torn down.
        this.stopCurrentSession();
        Iterator iterator = this.subscriptions.iterator();

        while (iterator.hasNext()) {
            CancelSignal subscription = (CancelSignal) iterator.next();
            subscription.invoke();
        }

        this.channel.setHandler(null);
        MapsKt.cancel(this.scope);
    }
}
