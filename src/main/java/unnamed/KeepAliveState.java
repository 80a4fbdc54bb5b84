package unnamed;

import android.app.Activity;
import android.media.session.MediaSession;
import android.os.Build;

import io.flutter.plugin.common.MethodChannel;

/**
 * The audiobook keep-alive channel's side of the activity: the notification permission (request
 * 1116) with the call waiting for it, and the media session that an enabled session gets.
 */
public final class KeepAliveState {
    public final Activity activity;
    public final MethodChannel channel;
    public MethodChannel.Result pendingPermission;
    public int session;

    public KeepAliveState(Activity activity, MethodChannel channel) {
        this.activity = activity;
        this.channel = channel;
    }

    /** POST_NOTIFICATIONS is a runtime permission from API 33. */
    public final boolean hasPermission() {
        return Build.VERSION.SDK_INT < 33 || this.activity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == 0;
    }

    /**
     * Enables a keep-alive session: a new media session whose presses go to Dart on this channel.
     * An older session is released first.
     */
    public final void startService(int session, MethodChannel.Result result) {
        MediaControl.clearSession();
        MediaSession mediaSession = new MediaSession(this.activity.getApplicationContext(), "h2read_audiobook");
        mediaSession.setCallback(new MediaControlCallback());
        mediaSession.setActive(true);
        MediaControl.session = session;
        MediaControl.mediaSession = mediaSession;
        MediaControl.fetcher = this.channel;
        result.success(Boolean.TRUE);
    }
}
