package unnamed;

import android.media.MediaPlayer;

/** The audio plugin's MediaPlayer callback; the plugin's reports to Dart are not part of this program. */
public final class PlayerCompletionListener implements MediaPlayer.OnCompletionListener {
    public final AudioSessionManager manager;

    public PlayerCompletionListener(AudioSessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
    }
}
