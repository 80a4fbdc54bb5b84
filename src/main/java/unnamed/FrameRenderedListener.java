/*
 * Forwards MediaCodec frame-rendered callbacks to a CodecCallback: before API 30 by posting a
 * message at the front of its handler's queue, and from API 30 by calling handleFrameRendered
 * directly. Both kind values behave the same way.
 */
package unnamed;

import android.media.MediaCodec;
import android.os.Handler;
import android.os.Message;

public final class FrameRenderedListener
implements MediaCodec.OnFrameRenderedListener {
    public final int kind;
    public final CodecCallback owner;

    public FrameRenderedListener(CodecWrapper codecWrapper, CodecCallback callback, int kind) {
        this.kind = kind;
        this.owner = callback;
    }

    @Override
    public final void onFrameRendered(MediaCodec mediaCodec, long presentationTimeUs, long nanoTime) {
        switch (this.kind) {
            case 0: {
                CodecCallback callback = owner;
                Handler handler = callback.handler;
                // Example: presentationTimeUs 0x100000002 goes out as arg1 1 and arg2 2, and the
                // receiver must join both halves back into a long. Posting at the front puts the
                // notice ahead of already queued messages.
                if (AndroidVersion.sdkInt < 30) {
                    // Split the 64-bit timestamp across the message's two int arguments
                    handler.sendMessageAtFrontOfQueue(
                            Message.obtain(handler, 0, (int) (presentationTimeUs >> 32), (int) presentationTimeUs));
                }
                else {
                    callback.handleFrameRendered(presentationTimeUs);
                }
                return;
            }
            // Any kind other than 0 runs this identical path.
            default: {
                CodecCallback callback = owner;
                Handler handler = callback.handler;
                if (AndroidVersion.sdkInt < 30) {
                    handler.sendMessageAtFrontOfQueue(
                            Message.obtain(handler, 0, (int) (presentationTimeUs >> 32), (int) presentationTimeUs));
                }
                else {
                    callback.handleFrameRendered(presentationTimeUs);
                }
                return;
            }
        }
    }
}
