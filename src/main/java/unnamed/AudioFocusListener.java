/*
 * Receives audio focus changes from the system and re-posts each one, with its change code, as a
 * FocusChangeRunnable on the given Handler, so the change is handled on that handler's thread
 * rather than the caller's.
 */
package unnamed;

import android.media.AudioManager;
import android.os.Handler;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
    public final AudioFocusManager manager;
    public final Handler handler;

    public AudioFocusListener(AudioFocusManager audioFocusManager, Handler handler) {
        this.manager = audioFocusManager;
        this.handler = handler;
    }

    @Override // android.media.AudioManager.OnAudioFocusChangeListener
    public final void onAudioFocusChange(int i) {
        FocusChangeRunnable runnable = new FocusChangeRunnable(i, 0, this);
        this.handler.post(runnable);
    }
}
