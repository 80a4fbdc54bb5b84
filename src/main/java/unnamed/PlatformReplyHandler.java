/*
 * Sends exactly one reply for a Flutter platform message, identified by replyId, through
 * FlutterJNI. A null buffer is sent as an empty response; any other buffer is sent together with
 * its position. The atomic flag lets only the first call through, so every later call fails with
 * "Reply already submitted".
 */
package unnamed;

import io.flutter.embedding.engine.FlutterJNI;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

public final class PlatformReplyHandler implements w6 {
    public final FlutterJNI jni;
    public final int replyId;
    public final AtomicBoolean replySubmitted = new AtomicBoolean(false);

    public PlatformReplyHandler(FlutterJNI flutterJNI, int i) {
        this.jni = flutterJNI;
        this.replyId = i;
    }

    @Override
    public final void a(ByteBuffer byteBuffer) {
        // getAndSet marks the reply as taken before it is sent, so a second caller, even on
        // another thread, sees true.
        if (!this.replySubmitted.getAndSet(true)) {
            int i = this.replyId;
            FlutterJNI flutterJNI = this.jni;
            if (byteBuffer == null) {
                flutterJNI.invokePlatformMessageEmptyResponseCallback(i);
            } else {
                // The buffer's position is passed as the size, so the caller must leave the
                // position at the end of the written data. For example, after putting 12 bytes the
                // position is 12.
                flutterJNI.invokePlatformMessageResponseCallback(i, byteBuffer, byteBuffer.position());
            }
        } else {
            Failures.fail("Reply already submitted");
        }
    }
}
