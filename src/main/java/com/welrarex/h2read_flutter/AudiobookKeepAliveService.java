/*
 * Runs a foreground service that keeps audiobook playback alive and shows the shared static state
 * in MediaControl (title, text, playing, loading, session, media session) in a media-style
 * notification. Taps on the notification's buttons come back as start commands. onStartCommand
 * checks that each tap belongs to the current session, forwards it through
 * MediaControl.dispatchAction, and then rebuilds the notification through updateForegroundState,
 * which also takes or drops a wake lock. releaseForeground is the shared teardown for the
 * notification and the wake lock. onDestroy clears the session only if it is still the one this
 * instance last served.
 */
package com.welrarex.h2read_flutter;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.welrarex.sevennovel.R;

import io.flutter.plugin.common.MethodChannel;
import unnamed.MediaControl;
import unnamed.PlaybackCallback;
import unnamed.TextUtils2;

public final class AudiobookKeepAliveService extends Service {
    /**
     * Points at the live instance from onCreate onward; onDestroy clears it only while it still
     * points here, so one instance's teardown does not wipe a reference held for another.
     */
    public static AudiobookKeepAliveService sInstance = null;
    /** The notification channel, registered in onCreate from API 26. */
    public static final String CHANNEL_ID = "h2read_audiobook_playback_channel";
    /**
     * Session number of the last accepted command. It starts at -1, and onDestroy compares it with
     * MediaControl.session to decide whether the shared session still belongs here.
     */
    public int currentSession = -1;
    /**
     * Held only while playing or loading and null otherwise; within this class only
     * updateForegroundState and releaseForeground assign it.
     */
    public PowerManager.WakeLock wakeLock = null;

    /**
     * Builds a service PendingIntent for one notification button with the current
     * MediaControl.session as an extra. FLAG_UPDATE_CURRENT replaces the extras of an existing
     * matching PendingIntent, so each rebuild re-stamps the buttons with the session in force now,
     * and onStartCommand rejects a tap whose stamp no longer matches.
     */
    public final PendingIntent buildActionIntent(String str, int requestCode) {
        Intent intent = new Intent(this, AudiobookKeepAliveService.class).setAction(str);
        intent.putExtra("session", MediaControl.session);
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Builds the notification from a snapshot of MediaControl's statics. Tapping its body reopens
     * MainActivity with CLEAR_TOP and SINGLE_TOP, so an existing activity is reused instead of
     * stacked. The subtext checks playing before loading, so playing wins when both are true.
     */
    public final Notification buildNotification() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
        );
        PendingIntent pendingIntent = PendingIntent.getActivity(
            this,
            1025,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Uses the channel-based builder from API 26, where onCreate registers CHANNEL_ID.
        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);
        String str = MediaControl.title;
        Notification.Builder builder2 = builder.setSmallIcon(R.mipmap.ic_launcher);
        // When TextUtils2.isEmpty accepts the title, a fixed app label is shown instead.
        if (TextUtils2.isEmpty(str)) {
            str = "氢电子书听书";
        }
        Notification.Builder builder3 = builder2.setContentTitle(str)
            .setContentText(MediaControl.text)
            .setSubText(
                MediaControl.playing
                    ? "正在播放"
                    : MediaControl.loading ? "正在加载本章" : "已暂停"
            ).setContentIntent(pendingIntent)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setVisibility(Notification.VISIBILITY_PUBLIC);
        // Action order matters: the compact view below shows indexes 0, 1 and 2 (previous,
        // play/pause and next), while stop appears only in the expanded view. Request codes 101 to
        // 104 give each button its own code.
        builder3.addAction(
            new Notification.Action.Builder(
                android.R.drawable.ic_media_previous,
                "上一章",
                buildActionIntent("PREV", 101)
            ).build()
        );
        // Icon and label follow MediaControl.playing at build time, so the notification must be
        // rebuilt after each state change; updateForegroundState does this.
        builder3.addAction(
            new Notification.Action.Builder(
                MediaControl.playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                MediaControl.playing ? "暂停" : "播放",
                buildActionIntent("PLAY_PAUSE", 102)
            ).build()
        );
        builder3.addAction(
            new Notification.Action.Builder(
                android.R.drawable.ic_media_next,
                "下一章",
                buildActionIntent("NEXT", 103)
            ).build()
        );
        builder3.addAction(
            new Notification.Action.Builder(
                android.R.drawable.ic_menu_close_clear_cancel,
                "停止",
                buildActionIntent("STOP", 104)
            ).build()
        );
        MediaSession mediaSession = MediaControl.mediaSession;
        // The session token links the notification to MediaControl's media session when one exists
        // and is null otherwise.
        builder3.setStyle(new Notification.MediaStyle().setMediaSession(mediaSession != null ? mediaSession.getSessionToken() : null).setShowActionsInCompactView(0, 1, 2));
        return builder3.build();
    }

    /**
     * Re-posts the foreground notification and brings the wake lock in line with playback. The
     * pending callback is taken and cleared first, so it is completed once: with TRUE after
     * startForeground succeeds, or with FALSE when a RuntimeException is thrown here. In that case
     * an error action is also dispatched and the service tears down and stops itself.
     */
    public final void updateForegroundState() {
        PlaybackCallback callback = MediaControl.pendingCallback;
        MediaControl.pendingCallback = null;
        try {
            Notification notification = buildNotification();
            if (Build.VERSION.SDK_INT >= 29) {
                // Notification id 111 must match the id cancelled in releaseForeground. From API
                // 29 the media-playback service type is passed explicitly.
                startForeground(111, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(111, notification);
            }
            if (MediaControl.playing || MediaControl.loading) {
                // A lock that is already held is kept rather than replaced.
                if ((wakeLock == null || !wakeLock.isHeld())) {
                    PowerManager safeService = (PowerManager) getSystemService("power");
                    PowerManager.WakeLock newWakeLock = safeService.newWakeLock(1, "h2read:audiobook");
                    // The lock is not reference counted, so the single release below frees it
                    // however often it was acquired. The 21600000 ms timeout is six hours, after
                    // which the lock lapses even without a release.
                    newWakeLock.setReferenceCounted(false);
                    newWakeLock.acquire(21600000L);
                    wakeLock = newWakeLock;
                }
            } else {
                // Any RuntimeException from release is swallowed, and the field is cleared either
                // way.
                try {
                    if (wakeLock != null && wakeLock.isHeld()) {
                        wakeLock.release();
                    }
                } catch (RuntimeException e) {
                }
                wakeLock = null;
            }
            if (callback != null) {
                callback.complete(Boolean.TRUE);
            }
        } catch (RuntimeException e2) {
            if (callback != null) {
                callback.complete(Boolean.FALSE);
            }
            MediaControl.dispatchAction("error");
            releaseForeground();
            stopSelf();
        }
    }

    /**
     * Shared teardown: removes the foreground state, cancels notification 111 in case it is still
     * posted, and drops the wake lock. A repeated call finds no lock and only repeats the cancel.
     */
    public final void releaseForeground() {
        stopForeground(1);
        NotificationManager safeService = getSystemService(NotificationManager.class);
        if (safeService != null) {
            safeService.cancel(111);
        }
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RuntimeException e) {
        }
        wakeLock = null;
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // The service is start-only; binding returns null.
        return null;
    }

    @Override
    public final void onCreate() {
        // From API 26 a low-importance channel is registered on each create, which keeps the
        // ongoing notification silent.
        super.onCreate();
        sInstance = this;
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager safeService = getSystemService(NotificationManager.class);
            if (safeService != null) {
                NotificationChannel createChannel = new NotificationChannel(CHANNEL_ID, "听书后台播放", NotificationManager.IMPORTANCE_LOW);
                createChannel.setDescription("保持手表在息屏或退到后台时持续朗读小说");
                createChannel.setShowBadge(false);
                createChannel.enableLights(false);
                safeService.createNotificationChannel(createChannel);
            }
        }
    }

    @Override
    public final void onDestroy() {
        if (sInstance == this) {
            sInstance = null;
        }
        releaseForeground();
        // The shared session is cleared only when it is still the one this instance last handled,
        // so a session started after the last accepted command is left alone. Dart is told to stop
        // through the fetcher before the clear.
        if (MediaControl.mediaSession != null && MediaControl.session == currentSession) {
            MethodChannel fetcher = MediaControl.fetcher;
            if (fetcher != null) {
                fetcher.invokeMethod("stop", MediaControl.session);
            }
            MediaControl.clearSession();
        }
        super.onDestroy();
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Stops when there is no media session, when the intent is null, or when the session extra
        // is missing or stale. For example, a button from an earlier notification stamped 3 is
        // rejected once MediaControl.session is 4.
        if (MediaControl.mediaSession == null || intent == null || intent.getIntExtra("session", -1) != MediaControl.session) {
            releaseForeground();
            stopSelf();
            // Every path returns the same value, 2.
            return 2;
        }
        currentSession = MediaControl.session;
        String action = intent.getAction();
        // PLAY_PAUSE picks the action from the current playing flag, not from the icon the user
        // saw.
        if ("PLAY_PAUSE".equals(action)) {
            MediaControl.dispatchAction(MediaControl.playing ? "pause" : "play");
        } else if ("NEXT".equals(action)) {
            MediaControl.dispatchAction("next");
        } else if ("PREV".equals(action)) {
            MediaControl.dispatchAction("prev");
        } else if ("STOP".equals(action)) {
            // STOP tears down and returns before updateForegroundState, so the notification is not
            // re-posted.
            MediaControl.dispatchAction("stop");
            releaseForeground();
            stopSelf();
            return 2;
        }
        // Any other action, or none, only refreshes the notification and the wake lock.
        updateForegroundState();
        return 2;
    }
}
