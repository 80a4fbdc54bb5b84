/*
 * Abstraction over a media codec: callers set a callback, start it, move input and output buffers
 * by index, flush or release output buffers, and release the codec at the end.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.Surface;

import java.nio.ByteBuffer;

public interface CodecWrapper {

    /**
     * Defaults to false, so an implementation that does not override it reports no format as
     * supported.
     */
    default boolean supportsFormat(FormatInfo format) { return false; }

    void setCallback(CodecCallback callback, Handler handler);
    void setParameters2(Bundle params);

    void start();
    void flush();
    void stopOutput(int index);
    void queueInputBuffer2(int index, int offset, long presentationTimeUs, int flags);
    void queueSecureInputBuffer2(int index, EncryptionInfo info, long presentationTimeUs, int flags);
    void releaseOutputAtTime(long renderTimeNs, int index);
    void release();
    int dequeueOutputBuffer2(MediaCodec.BufferInfo info);
    ByteBuffer getInputBuffer2(int index);
    ByteBuffer getOutputBuffer2(int index);
    MediaFormat getOutputFormat2();

    void setVideoScalingMode2(int mode);
    void setOutputSurface2(Surface surface);
    int getMaxInputSize();
}
