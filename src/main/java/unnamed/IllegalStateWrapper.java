/*
 * Wraps an IllegalStateException and its MediaCodecInfo as a DecoderFailureException.
 */
package unnamed;

import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

public final class IllegalStateWrapper extends DecoderFailureException {

  public IllegalStateWrapper(IllegalStateException cause, MediaCodecInfo format) {
    super(cause, format);
  }
}
