package unnamed;

import android.media.MediaPlayer;

/** The audio plugin's MediaPlayer callback; the plugin's reports to Dart are not part of this program. */
public final class PlayerPreparedListener implements MediaPlayer.OnPreparedListener {
    public final AudioSessionManager manager;

    public PlayerPreparedListener(AudioSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
    }
}
