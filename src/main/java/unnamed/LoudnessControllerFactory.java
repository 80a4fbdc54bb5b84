/*
 * Creates a LoudnessCodecController for an audio session that delivers listener callbacks through
 * InlineExecutor.
 */
package unnamed;

import android.media.LoudnessCodecController;

public abstract class LoudnessControllerFactory {
    public static LoudnessCodecController create(int sessionId, LoudnessListener loudnessListener) {
        return LoudnessCodecController.create(sessionId, InlineExecutor.INSTANCE, loudnessListener);
    }
}
