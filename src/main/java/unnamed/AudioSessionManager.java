package unnamed;

import android.content.Context;

/** The audio plugin's wrapped player: its owner (with the context), audio context and rate. */
public final class AudioSessionManager {
    public final Owner owner;
    public AudioContext audioContext;
    public float playbackRate = 1.0f;

    public AudioSessionManager(Context context, AudioContext audioContext) {
        this.owner = new Owner(context);
        this.audioContext = audioContext;
    }

    public static final class Owner {
        public final Context context;

        Owner(Context context) {
            this.context = context;
        }
    }
}
