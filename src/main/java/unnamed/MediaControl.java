package unnamed;

import android.media.session.MediaSession;
import android.media.session.PlaybackState;

import io.flutter.plugin.common.MethodChannel;

/**
 * The audiobook keep-alive state shared by the keep-alive channel, the media session callback and
 * AudiobookKeepAliveService: the session id Dart enabled, its media session, what the
 * notification shows, the pending "update" answer and the channel that presses go back on.
 */
public final class MediaControl {
    public static int session;
    public static MediaSession mediaSession;
    public static String title = "";
    public static String text = "";
    public static boolean playing;
    public static boolean loading;
    public static PlaybackCallback pendingCallback;
    public static MethodChannel fetcher;

    private MediaControl() {
    }

    /** Sends a control press to Dart as a method named after it, with the session id. */
    public static void dispatchAction(String action) {
        MethodChannel channel = fetcher;
        if (channel != null) {
            channel.invokeMethod(action, session);
        }
    }

    public static void updatePlayback(long positionMs, boolean playing, boolean loading) {
        MediaControl.playing = playing;
        MediaControl.loading = loading;
        MediaSession mediaSession = MediaControl.mediaSession;
        if (mediaSession != null) {
            int state = loading ? PlaybackState.STATE_BUFFERING : playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED;
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setActions(PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE
                            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS | PlaybackState.ACTION_STOP)
                    .setState(state, positionMs, playing ? 1.0f : 0.0f)
                    .build());
        }
    }

    /** Releases the media session; an "update" still waiting gets false. */
    public static void clearSession() {
        MediaSession mediaSession = MediaControl.mediaSession;
        MediaControl.mediaSession = null;
        if (mediaSession != null) {
            mediaSession.setActive(false);
            mediaSession.release();
        }
        playing = false;
        loading = false;
        PlaybackCallback pending = pendingCallback;
        pendingCallback = null;
        if (pending != null) {
            pending.complete(Boolean.FALSE);
        }
    }
}
