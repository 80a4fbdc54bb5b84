/*
 * Runs a foreground service that keeps audiobook narration going while the app is in the
 * background, using a partial wake lock and a notification with previous, play/pause, next and
 * stop buttons. Whether audio is speaking or paused is not stored here; it is read on demand from
 * three engines: TtsEngine, SpeechPlayer and AudioReader. Each start command first applies its
 * action, either updating the titles or forwarding a button press to PlaybackBridge.controls, and
 * then calls refreshPlayback. That call syncs the wake lock, reposts the notification and starts
 * or cancels an idle watcher. The notification goes through startForeground until
 * foregroundStarted is set, and through NotificationManager.notify after that.
 */
package com.welrarex.sevennovel.data

import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import com.welrarex.sevennovel.MainActivity
import com.welrarex.sevennovel.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import unnamed.AudioReader
import unnamed.AudioReaderState
import unnamed.ForegroundStarter
import unnamed.IdleStateWatcher
import unnamed.NotificationAction
import unnamed.NotificationAssembler
import unnamed.NotificationBuilder
import unnamed.PlaybackBridge
import unnamed.PlaybackStateObserver
import unnamed.SpeechPlayer
import unnamed.SpeechPlayerState
import unnamed.TtsEngine
import unnamed.TtsEngineState

class AudiobookKeepAliveService : Service() {

    companion object {
        private const val TAG = "AudioKeepAlive"
        private const val CHANNEL_ID = "h2read_audiobook_playback_channel"
        private const val NOTIFICATION_ID = 20261

        /**
         * Each button has its own request code, so its PendingIntent stays apart from the others
         * and from the open-app intent.
         */
        private const val REQ_OPEN_APP = 1025
        private const val REQ_PREV = 101
        private const val REQ_PLAY_PAUSE = 102
        private const val REQ_NEXT = 103
        private const val REQ_STOP = 104

        private const val ACTION_START_OR_UPDATE = "com.welrarex.sevennovel.action.START_OR_UPDATE"
        private const val ACTION_PLAY_PAUSE = "com.welrarex.sevennovel.action.PLAY_PAUSE"
        private const val ACTION_NEXT = "com.welrarex.sevennovel.action.NEXT"
        private const val ACTION_PREV = "com.welrarex.sevennovel.action.PREV"
        private const val ACTION_STOP = "com.welrarex.sevennovel.action.STOP"

        private const val EXTRA_BOOK_TITLE = "extra_book_title"
        private const val EXTRA_CHAPTER_TITLE = "extra_chapter_title"
        private const val EXTRA_IS_PLAYING = "extra_is_playing"

        private val ACTIVE_PLAYBACK_STATES = setOf(AudioReaderState.SPEAKING, AudioReaderState.INITIALIZING)
        /**
         * True when any one of the three engines is speaking or still initializing; the service
         * treats initializing as active playback.
         */
        val isSpeaking: Boolean
            get() =
                TtsEngine.state.value == TtsEngineState.SPEAKING ||
                    TtsEngine.state.value == TtsEngineState.INITIALIZING ||
                    SpeechPlayer.stateHolder.state.value == SpeechPlayerState.SPEAKING ||
                    SpeechPlayer.stateHolder.state.value == SpeechPlayerState.INITIALIZING ||
                    AudioReader.state.value in ACTIVE_PLAYBACK_STATES

        /**
         * A pause in any single engine counts as paused, even if the other engines are idle.
         */
        val isPaused: Boolean
            get() =
                TtsEngine.state.value == TtsEngineState.PAUSED ||
                    SpeechPlayer.stateHolder.state.value == SpeechPlayerState.PAUSED ||
                    AudioReader.state.value == AudioReaderState.PAUSED
    }

    var bookTitle: String = ""
    var chapterTitle: String = ""
    var isPlaying: Boolean = false
    var wakeLock: android.os.PowerManager.WakeLock? = null
    var playbackJob: Job? = null
    var stateWatchJob: Job? = null
    /**
     * Main.immediate keeps launched work on the main thread with the service callbacks, and
     * SupervisorJob stops a failure in one child from cancelling the others; onDestroy cancels the
     * whole scope.
     */
    val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

    var foregroundStarted = false

    /**
     * Works even when no lock exists: the isHeld check skips release, errors are only logged, and
     * the field is always cleared so refreshPlayback builds a fresh lock next time.
     */
    fun releaseWakeLock() {
        try {
            if (wakeLock?.isHeld == true) {
                wakeLock?.release()
            }
        } catch (e: Throwable) {
            Log.e(TAG, "releaseWakeLock failed: ${e.message}", e)
        }
        wakeLock = null
    }

    /**
     * Recomputes isPlaying from live engine state, replacing whatever a start command set. It then
     * makes the wake lock, the notification and the idle watcher match that state.
     */
    fun refreshPlayback() {
        val speaking = isSpeaking
        isPlaying = speaking
        if (speaking) {
            try {
                // A lock is created only when none is held, so repeated refreshes while speaking
                // do not stack acquisitions.
                if (wakeLock == null || wakeLock?.isHeld != true) {
                    val pm = getSystemService(POWER_SERVICE) as? android.os.PowerManager
                    wakeLock =
                        pm?.newWakeLock(
                            android.os.PowerManager.PARTIAL_WAKE_LOCK,
                            "h2read:audiobook_keepalive",
                        )?.apply {
                            // Because the lock is not reference counted, one release frees it
                            // however often it was acquired. The timeout is 6 × 60 × 60 × 1000 =
                            // 21,600,000 ms (six hours), after which the system drops it even if
                            // playback continues.
                            setReferenceCounted(false)
                            acquire(6L * 60L * 60L * 1000L)
                        }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "acquireWakeLock failed: ${e.message}", e)
            }
        } else {
            releaseWakeLock()
        }
        updateNotification()
        // The watcher runs only when fully idle, meaning neither speaking nor paused; at most one
        // runs at a time, and any playback or pause cancels it.
        if (!speaking && !isPaused) {
            if (stateWatchJob == null || stateWatchJob?.isActive != true) {
                stateWatchJob =
                    scope.launch(block = IdleStateWatcher(this, null))
            }
        } else {
            stateWatchJob?.cancel()
            stateWatchJob = null
        }
    }

    /**
     * Rebuilds the whole notification from bookTitle, chapterTitle and isPlaying on every call, so
     * those fields must be updated before calling.
     */
    fun updateNotification() {
        val openAppIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val openAppPending = PendingIntent.getActivity(
            this,
            REQ_OPEN_APP,
            openAppIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Blank titles fall back to fixed app strings.
        val title = if (bookTitle.isNotBlank()) "《$bookTitle》" else "氢电子书听书"
        val text = if (chapterTitle.isNotBlank()) chapterTitle else "正在后台听书"

        val prevPending = createActionIntent(REQ_PREV, ACTION_PREV)
        val playPausePending = createActionIntent(REQ_PLAY_PAUSE, ACTION_PLAY_PAUSE)
        val nextPending = createActionIntent(REQ_NEXT, ACTION_NEXT)
        val stopPending = createActionIntent(REQ_STOP, ACTION_STOP)

        val builder =
            NotificationBuilder(this).apply {
                contentTitle = NotificationBuilder.limitLength(title)
                contentText = NotificationBuilder.limitLength(text)
                statusText = NotificationBuilder.limitLength(if (isPlaying) "正在朗读" else "已暂停")
                this.notification.icon = R.mipmap.ic_launcher
                contentIntent = openAppPending
                setFlag(2, isPlaying)
                setFlag(8, true)
                priority = 1
                actions.add(NotificationAction(android.R.drawable.ic_media_previous, "上一章", prevPending))
                // The middle button's icon, label and target all follow isPlaying, the same field
                // the service reads when the button fires.
                actions.add(
                    NotificationAction(
                        if (isPlaying) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play,
                        if (isPlaying) "暂停" else "播放",
                        playPausePending,
                    ),
                )
                actions.add(NotificationAction(android.R.drawable.ic_media_next, "下一章", nextPending))
                actions.add(NotificationAction(android.R.drawable.ic_menu_close_clear_cancel, "停止", stopPending))
            }
        // The custom builder's result is turned back into a platform Notification.Builder so that
        // the channel created in onCreate can be attached.
        val notification =
            android.app.Notification.Builder.recoverBuilder(this, NotificationAssembler(builder).platformBuilder.build())
                .setChannelId(CHANNEL_ID)
                .build()

        try {
            // Once foregroundStarted is true, updates use notify with the same NOTIFICATION_ID,
            // which replaces the notification already shown.
            if (!foregroundStarted) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    try {
                        ForegroundStarter.startMediaPlayback(
                            this,
                            notification,
                        )
                        foregroundStarted = true
                    } catch (e: Throwable) {
                        Log.w(TAG, "startForeground with mediaPlayback failed, fallback to normal: ${e.message}")
                        startForeground(NOTIFICATION_ID, notification)
                        foregroundStarted = true
                    }
                } else {
                    startForeground(NOTIFICATION_ID, notification)
                    foregroundStarted = true
                }
            } else {
                val nm = getSystemService(android.app.NotificationManager::class.java)
                nm?.notify(NOTIFICATION_ID, notification)
            }
        } catch (e: Throwable) {
            Log.e(TAG, "updateNotification failed: ${e.message}", e)
            // If building or posting fails before the service is in the foreground, a minimal
            // notification is posted instead; errors at this stage are dropped.
            try {
                if (!foregroundStarted) {
                    val fallbackBuilder =
                        NotificationBuilder(this).apply {
                            contentTitle = NotificationBuilder.limitLength("氢电子书听书")
                            contentText = NotificationBuilder.limitLength("正在后台运行")
                            this.notification.icon = R.mipmap.ic_launcher
                            setFlag(2, true)
                        }
                    val fallback =
                        android.app.Notification.Builder.recoverBuilder(this, NotificationAssembler(fallbackBuilder).platformBuilder.build())
                            .setChannelId(CHANNEL_ID)
                            .build()
                    startForeground(NOTIFICATION_ID, fallback)
                    foregroundStarted = true
                }
            } catch (_: Throwable) {
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The channel is created before the first post, because every notification is sent to
     * CHANNEL_ID; low importance with sound and vibration off keeps frequent updates quiet.
     */
    override fun onCreate() {
        super.onCreate()
        val channel =
            android.app.NotificationChannel(
                CHANNEL_ID,
                "听书后台播放",
                android.app.NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "保持手表在息屏或退到后台时持续朗读小说"
                setShowBadge(false)
                setSound(null, null)
                enableVibration(false)
            }
        val nm = getSystemService(android.app.NotificationManager::class.java)
        nm?.createNotificationChannel(channel)
        playbackJob =
            scope.launch(block = PlaybackStateObserver(this, null))
        // Posting right away puts the service in the foreground before any start command arrives.
        updateNotification()
    }

    /**
     * Cancelling the scope also ends stateWatchJob, which has no cancel of its own here.
     */
    override fun onDestroy() {
        playbackJob?.cancel()
        scope.cancel()
        super.onDestroy()
        releaseWakeLock()
        foregroundStarted = false
        try {
            stopForeground(true)
        } catch (_: Throwable) {
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A null intent carries no action, so the service stops itself.
        if (intent == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        when (intent.action) {
            ACTION_START_OR_UPDATE -> {
                // Missing extras keep the current values, so a partial update does not wipe the
                // titles.
                bookTitle = intent.getStringExtra(EXTRA_BOOK_TITLE) ?: bookTitle
                chapterTitle = intent.getStringExtra(EXTRA_CHAPTER_TITLE) ?: chapterTitle
                isPlaying = intent.getBooleanExtra(EXTRA_IS_PLAYING, isPlaying)
            }

            ACTION_PLAY_PAUSE -> {
                // The toggle uses the isPlaying value cached by the last refresh; with no controls
                // registered, the call does nothing.
                if (isPlaying) PlaybackBridge.controls?.pause() else PlaybackBridge.controls?.resume()
            }

            ACTION_NEXT -> PlaybackBridge.controls?.next()
            ACTION_PREV -> PlaybackBridge.controls?.previous()
            // Stop halts all three engines and returns before refreshPlayback, so the notification
            // is not reposted after stopForeground removes it.
            ACTION_STOP -> {
                PlaybackBridge.controls?.stop()
                TtsEngine.stop()
                SpeechPlayer.stop()
                AudioReader.stop()
                releaseWakeLock()
                stopForeground(true)
                stopSelf()
                return START_NOT_STICKY
            }
        }
        refreshPlayback()
        return START_NOT_STICKY
    }

    /**
     * Each PendingIntent targets this service with only an action set; FLAG_IMMUTABLE stops
     * senders from changing it, and FLAG_UPDATE_CURRENT reuses a matching intent.
     */
    fun createActionIntent(requestCode: Int, action: String): PendingIntent {
        val intent =
            Intent(this, AudiobookKeepAliveService::class.java).apply {
                this.action = action
            }
        return PendingIntent.getService(
            this,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
