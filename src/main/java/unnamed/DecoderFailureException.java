/*
 * Wraps an IllegalStateException thrown by a decoder, putting the decoder name in the message and
 * exposing a numeric errorCode. On API 23 and later the code comes from
 * CodecException.getErrorCode(), and it is 0 for any other exception type. Below API 23 it is
 * parsed by Util from the platform diagnostic string, which is null when the cause is not a
 * CodecException.
 */
package unnamed;

import android.media.MediaCodec;
import androidx.media3.common.util.Util;
import androidx.media3.decoder.DecoderException;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;

public class DecoderFailureException extends DecoderException {

    public final int errorCode;

    public DecoderFailureException(
            IllegalStateException illegalStateException, MediaCodecInfo decoderInfo) {
        // A null decoderInfo gives the message "Decoder failed: null" rather than an exception.
        super("Decoder failed: " + (decoderInfo == null ? null : decoderInfo.name), illegalStateException);
        // Read on every API level but only used by the pre-23 branch below.
        String nativeDiagnostics =
                illegalStateException instanceof MediaCodec.CodecException
                        ? ((MediaCodec.CodecException) illegalStateException).getDiagnosticInfo()
                        : null;
        if (Util.SDK_INT >= 23) {
            this.errorCode =
                    illegalStateException instanceof MediaCodec.CodecException
                            ? ((MediaCodec.CodecException) illegalStateException).getErrorCode()
                            : 0;
        } else {
            this.errorCode = Util.getErrorCodeFromPlatformDiagnosticsInfo(nativeDiagnostics);
        }
    }
}
