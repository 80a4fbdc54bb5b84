package unnamed;

import android.media.MediaPlayer;

/** The audio plugin's MediaPlayer callback; the plugin's reports to Dart are not part of this program. */
public final class PlayerSeekListener implements MediaPlayer.OnSeekCompleteListener {
    public final AudioSessionManager manager;

    public PlayerSeekListener(AudioSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
    }
}
