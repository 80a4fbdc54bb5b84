package unnamed;

import android.media.MediaCodec;

public class DecoderFailureException extends ig {

    public final int errorCode;

    /**
     * The message always names the decoder, or shows null when decoderInfo is null.
     */
    public DecoderFailureException(
            IllegalStateException illegalStateException, CodecInfo decoderInfo) {
        super("Decoder failed: " + (decoderInfo == null ? null : decoderInfo.codecName), illegalStateException);
        String nativeDiagnostics =
                illegalStateException instanceof MediaCodec.CodecException
                        ? ((MediaCodec.CodecException) illegalStateException).getDiagnosticInfo()
                        : null;
        // From API 23 the code comes from CodecException, and other exceptions give 0. Before that
        // it is parsed from the diagnostic info.
        if (AndroidVersion.sdkInt >= 23) {
            this.errorCode =
                    illegalStateException instanceof MediaCodec.CodecException
                            ? ((MediaCodec.CodecException) illegalStateException).getErrorCode()
                            : 0;
        } else {
            this.errorCode = AndroidVersion.parseDiagnosticCode(nativeDiagnostics);
        }
    }
}
