/*
 * Connects a Flutter method channel to native short-drama playback. Incoming calls go to a
 * ChannelHandler, and actions run as coroutines in a main-thread scope. The bridge keeps one
 * current playback session; events are sent only for that session, and stopCurrentSession tears it
 * down step by step. The constructor adds listeners to two DramaStore states, and dispose stops
 * the session, invokes the stored subscriptions, detaches the handler and cancels the scope.
 */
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

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.NonCancellable;

public final class DramaPlayerBridge {
    public final Context context;
    public final MethodChannel channel;
    /**
     * Uses the immediate main dispatcher, so launched work starts on the calling thread when that
     * thread is already main. Uncaught errors go to ExceptionHandler.
     */
    public final CoroutineScope scope;
    public final FlutterRenderer renderer;
    /** Told whether the current session is playing. */
    public final Function1<Boolean, Unit> messenger;
    /**
     * Main-looper handler that runs the position reports of the current session.
     */
    public final Handler handler;
    public int sessionCounter;
    /**
     * Only this session may emit events, and it is null when nothing is playing.
     */
    public ActivationRequest currentSession;
    /**
     * Each entry is invoked once in dispose, one for each listener added in the constructor.
     */
    public final List<Function0> subscriptions;

    public DramaPlayerBridge(Context context, BinaryMessenger sc, FlutterRenderer renderer, Function1<Boolean, Unit> messenger) {
        this.context = context;
        this.renderer = renderer;
        this.messenger = messenger;
        this.channel = new MethodChannel(sc, "h2read/drama");
        ExceptionHandler exceptionHandler = new ExceptionHandler();
        CoroutineDispatcher defaultDispatcher = Dispatchers.getDefault();
        this.scope = CoroutineScopeKt.CoroutineScope(exceptionHandler.plus(Dispatchers.getMain().getImmediate()));
        this.handler = new Handler(Looper.getMainLooper());
        MediaBridge progress = DramaStore.progressState;
        BridgeListener progressListener = new BridgeListener(this, 0);

        ((CopyOnWriteArrayList) progress.primary).add(progressListener);

        // Pairs the store with the listener just added, so dispose can act on both.
        CancelableDispatcher progressSubscription = new CancelableDispatcher(0, progress, progressListener);
        MediaBridge pause = DramaStore.pauseCount;
        BridgeListener pauseListener = new BridgeListener(this, 1);

        ((CopyOnWriteArrayList) pause.primary).add(pauseListener);

        CancelableDispatcher pauseSubscription = new CancelableDispatcher(0, pause, pauseListener);
        this.subscriptions = CollectionsKt.listOf(new Function0[]{progressSubscription, pauseSubscription});
        this.channel.setMethodCallHandler(new ChannelHandler(12, this));
    }

    /**
     * Returns null for a null record. Otherwise it returns the vip, used, limit and remaining
     * fields under the same keys.
     */
    public static final Map quotaToMap(DramaPlayerBridge ch, ActivationLog pl) {
        Map result;
        if (pl != null) {
            result = MapsKt.mapOf(new Pair[]{new Pair("vip", pl.vip), new Pair("used", pl.used), new Pair("limit", pl.limit), new Pair("remaining", pl.remaining)});
        } else {
            result = null;
        }

        return result;
    }

    /**
     * Maps an exception to a pair of error code and message. The checks run in order and the first
     * match wins. A null message becomes an empty string for quota, closed and format errors.
     */
    public static final Pair exceptionToError(DramaPlayerBridge ch, Exception ex) {
        String msg;
        if (ex instanceof QuotaExceededException) {
            msg = ((Throwable) ex).getMessage();
            if (msg == null) {
                msg = "";
            }

            return new Pair("quota", msg);
        } else if (ex instanceof ServiceUnavailableException) {
            msg = ((Throwable) ex).getMessage();
            if (msg == null) {
                msg = "";
            }

            return new Pair("closed", msg);
        } else if (ex instanceof FormatException) {
            msg = ((Throwable) ex).getMessage();
            if (msg == null) {
                msg = "";
            }

            return new Pair("format", msg);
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

            return new Pair("network", msg);
        } else {
            // Parse and state exceptions (JSON, illegal argument or state, class cast, null
            // pointer) map to a format error with fixed text. Anything else maps to unknown.
            return !(ex instanceof JSONException) && !(ex instanceof IllegalArgumentException) && !(ex instanceof IllegalStateException) && !(ex instanceof ClassCastException) && !(ex instanceof NullPointerException) ? new Pair("unknown", "短剧加载失败，请重试") : new Pair("format", "短剧数据异常，请重试");
        }
    }

    public static final void sendEvent(DramaPlayerBridge ch, ActivationRequest rq, String type, Map payload) {
        // Identity comparison, so events from a replaced or stopped session are silently dropped.
        if (ch.currentSession == rq) {
            MethodChannel channel = ch.channel;
            Pair[] values = new Pair[2];
            values[0] = new Pair("session", rq.id);
            values[1] = new Pair("type", type);
            // In MapsKt.plus the payload's entries win, so a payload key named session or type
            // would replace the header value.
            channel.invokeMethod("event", MapsKt.plus(MapsKt.mapOf(values), payload), null);
        }
    }

    public static Map episodeToMap(EpisodeInfo e) {
        return MapsKt.mapOf(new Pair[]{new Pair("id", e.id), new Pair("number", e.number), new Pair("title", e.title), new Pair("duration", e.duration), new Pair("available", e.available)});
    }

    public static Map downloadProgressToMap() {
        DownloadProgress m = (DownloadProgress) DramaStore.progressState.secondary;
        Pair id = new Pair("id", m.id);
        Pair bytes = new Pair("bytes", m.bytes);
        Pair total = new Pair("total", m.total);
        Pair message = new Pair("message", m.message);
        Job downloadJob = DramaStore.downloadJob;
        // Running only while a download job exists and has not completed.
        boolean running = downloadJob != null && !downloadJob.isCompleted();
        return MapsKt.mapOf(new Pair[]{id, bytes, total, message, new Pair("running", running)});
    }

    public static Map dramaToMap(DramaSeries d) {
        return MapsKt.mapOf(new Pair[]{new Pair("id", d.id), new Pair("title", d.title), new Pair("cover", d.cover), new Pair("intro", d.intro), new Pair("episodeCount", d.episodeCount)});
    }

    public final void launchAction(MethodChannel.Result context, Function1 notificationId) {
        ActivationTask task = new ActivationTask(context, notificationId, this, null);
        CoroutineLauncher.launch(this.scope, null, task, 3);
    }

    /**
     * Idempotent. A session that is already closed is skipped, but currentSession is still
     * cleared.
     */
    public final void stopCurrentSession() {
        ActivationRequest sessionRecord = this.currentSession;
        if (sessionRecord != null && !sessionRecord.closed) {
            // The session is marked closed first, so a position report that is already queued
            // stops reposting itself.
            sessionRecord.closed = true;
            sessionRecord.bridge.handler.removeCallbacks(sessionRecord.progressTask);
            Job connection = sessionRecord.prepareJob;
            if (connection != null) {
                connection.cancel((java.util.concurrent.CancellationException) null);
            }

            connection = sessionRecord.startJob;
            if (connection != null) {
                connection.cancel((java.util.concurrent.CancellationException) null);
            }

            // Tells the callback that playback has stopped.
            sessionRecord.bridge.messenger.invoke(Boolean.FALSE);
            ExoPlayer player = sessionRecord.player;
            // The field is cleared before the player is stopped, so nothing else reaches a player
            // that is being released.
            sessionRecord.player = null;
            if (player != null) {
                // Each teardown step has its own try, so a failure in one step does not stop the
                // later releases.
                try {
                    // stop() also reports the idle state and clears the cues.
                    player.stop();
                    player.clearVideoSurface();
                } catch (Throwable e) {
                }
            }

            if (player != null) {
                try {
                    player.release();
                } catch (Throwable e) {
                }
            }

            try {
                sessionRecord.surfaceProducer.setCallback(null);
            } catch (Throwable e) {
            }

            sessionRecord.surfaceProducer.release();
            DataRef ss = sessionRecord.dataRef;
            VideoSource su = sessionRecord.videoSource;
            CoroutineScope scope = sessionRecord.bridge.scope;
            CoroutineContext main = NonCancellable.INSTANCE;
            CoroutineDispatcher io = Dispatchers.getIO();
            // NonCancellable keeps this I/O cleanup from being cancelled together with the scope,
            // which dispose cancels right after stopping the session.
            CoroutineLauncher.launch(scope, main.plus(io), new RedeemCardCoroutine(ss, su, null), 2);
        }

        this.currentSession = null;
    }

    public final void dispose() {
        // The session is stopped before the scope is cancelled, because stopping launches its
        // cleanup into that scope.
        this.stopCurrentSession();
        Iterator iterator = this.subscriptions.iterator();

        while (iterator.hasNext()) {
            Function0 subscription = (Function0) iterator.next();
            subscription.invoke();
        }

        this.channel.setMethodCallHandler(null);
        CoroutineLauncher.cancelScope(this.scope);
    }
}
