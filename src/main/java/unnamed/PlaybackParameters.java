/*
 * Immutable pair of playback speed and pitch, both of which must be positive. Equality and hashing
 * depend on those two floats only. DEFAULT is normal speed and pitch, 1.0 each.
 */
package unnamed;

import java.util.Locale;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Util;

public final class PlaybackParameters {
    public static final PlaybackParameters DEFAULT = new PlaybackParameters(1.0f, 1.0f);
    public final float pitch;
    public final float speed;
    /**
     * Speed times 1000, rounded: speed 1.5 gives 1500, and speed 0.3333 gives 333.
     */
    public final int speedMillis;

    static {
        Util.intToStringMaxRadix(0);
        Util.intToStringMaxRadix(1);
    }

    public PlaybackParameters(float speed, float pitch) {
        // Rejects zero, negative and NaN values, since NaN fails the comparison.
        Assertions.checkArgument(speed > 0.0f);
        Assertions.checkArgument(pitch > 0.0f);
        this.speed = speed;
        this.pitch = pitch;
        this.speedMillis = Math.round(speed * 1000.0f);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || PlaybackParameters.class != obj.getClass()) {
            return false;
        }
        PlaybackParameters playbackParameters = (PlaybackParameters) obj;
        if (this.speed == playbackParameters.speed && this.pitch == playbackParameters.pitch) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Speed bits plus 527, times 31, plus pitch bits; raw bits keep it consistent with the
        // exact float comparison in equals.
        return Float.floatToRawIntBits(this.pitch) + ((Float.floatToRawIntBits(this.speed) + 527) * 31);
    }

    @Override
    public final String toString() {
        Object[] args = {Float.valueOf(this.speed), Float.valueOf(this.pitch)};
        int i = Util.SDK_INT;
        // Locale.US fixes the decimal point, and two decimals are shown: speed 1.0 prints as
        // speed=1.00.
        return String.format(Locale.US, "PlaybackParameters(speed=%.2f, pitch=%.2f)", args);
    }
}
