/*
 * Loudness-update listener that hands back each codec parameter bundle unchanged.
 */
package unnamed;

import android.media.LoudnessCodecController;
import android.media.MediaCodec;
import android.os.Bundle;

public final class LoudnessListener implements LoudnessCodecController.OnLoudnessCodecUpdateListener {
    public final LoudnessSession host;

    public LoudnessListener(LoudnessSession host) {
        this.host = host;
    }

    /**
     * Returns the incoming bundle as it is. Before that, host.updateListener must be a non-null
     * AppSupport, or the cast or the getClass call throws.
     */
    @Override // android.media.LoudnessCodecController.OnLoudnessCodecUpdateListener
    public final Bundle onLoudnessCodecUpdate(MediaCodec mediaCodec, Bundle bundle) {
        ((AppSupport) this.host.updateListener).getClass();
        return bundle;
    }
}
