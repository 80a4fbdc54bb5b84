package unnamed;

import android.media.AudioAttributes;

/** The audio plugin's audio context: attributes to play with and whether to hold a wake lock. */
public final class AudioContext {
    public final AudioAttributes attributes;
    public final boolean stayAwake;

    public AudioContext(AudioAttributes attributes, boolean stayAwake) {
        this.attributes = attributes;
        this.stayAwake = stayAwake;
    }

    public AudioAttributes toAudioAttributes() {
        return attributes;
    }
}
