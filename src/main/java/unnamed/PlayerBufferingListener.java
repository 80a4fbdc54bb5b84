package unnamed;

import android.media.MediaPlayer;

/** The audio plugin's buffering callback, which ignores buffering updates. */
public final class PlayerBufferingListener implements MediaPlayer.OnBufferingUpdateListener {
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
    }
}
