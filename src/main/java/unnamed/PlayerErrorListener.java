package unnamed;

import android.media.MediaPlayer;

/** The audio plugin's MediaPlayer error callback; reports the error as not handled. */
public final class PlayerErrorListener implements MediaPlayer.OnErrorListener {
    public final AudioSessionManager manager;

    public PlayerErrorListener(AudioSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
