/*
 * Passes every audio focus change from the platform on to the target's r method. The kind chosen
 * at construction selects a switch branch, but both branches make the same call with the same
 * focus value.
 */
package unnamed;

import android.media.AudioManager;

public final class AudioFocusForwarder implements AudioManager.OnAudioFocusChangeListener {
    public final int kind;
    public final CodecSupport target;

    public AudioFocusForwarder(CodecSupport codecSupport, int i) {
        this.kind = i;
        this.target = codecSupport;
    }

    @Override
    public final void onAudioFocusChange(int i) {
        int i2 = this.kind;
        CodecSupport handler = (r40) this.target;
        switch (i2) {
            case 0:
                handler.r(i);
                return;
            default:
                handler.r(i);
                return;
        }
    }
}
