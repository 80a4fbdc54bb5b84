/*
 * Renderer that accepts only the "application/x-camera-motion" sample type. On each x() call it
 * reads samples until it is 100 ms past the playback position. Each 16-byte sample is decoded into
 * three floats, and listener.a() is called when decoding succeeds. The listener is set through
 * message type 8. Both o() and q() call listener.c() when a listener is set, and q() also resets
 * lastSampleTimeUs so reading restarts from the new position.
 */
package unnamed;

import java.nio.ByteBuffer;

public final class CameraMotionRenderer extends i6 {
    /**
     * 100000 microseconds, so reading stays 100 ms ahead of positionUs.
     */
    private static final long READ_DURATION_US = 100000;

    public final ByteArrayReader byteReader;
    public final kg buffer;
    public aq listener;
    /**
     * Time of the last sample read; Long.MIN_VALUE after q(), which makes the loop condition true
     * again.
     */
    public long lastSampleTimeUs;

    public CameraMotionRenderer() {
        super(6);
        buffer = new kg(1);
        byteReader = new ByteArrayReader();
    }

    @Override
    public final int B(vt format) {
        if ("application/x-camera-motion".equals(format.n)) {
            return i6.f(4, 0, 0, 0);
        }
        return i6.f(0, 0, 0, 0);
    }

    @Override
    public final String j() {
        return "CameraMotionRenderer";
    }

    @Override
    public final void b(int messageType, Object message) {
        // Only message type 8 is handled; its payload is cast to aq, and other message types are
        // ignored.
        if (messageType == 8) {
            listener = (aq) message;
        }
    }

    @Override
    public final boolean l() {
        return k();
    }

    @Override
    public final boolean n() {
        return true;
    }

    @Override
    public final void o() {
        if (listener != null) {
            listener.c();
        }
    }

    @Override
    public final void q(long positionUs, boolean joining) {
        lastSampleTimeUs = Long.MIN_VALUE;
        if (listener != null) {
            listener.c();
        }
    }

    @Override
    public final void x(long positionUs, long elapsedRealtimeUs) {
        // For example, with positionUs at 2,000,000 the loop stops once a sample at 2,100,000 or
        // later has been read, or when k() turns true.
        while (!k() && lastSampleTimeUs < READ_DURATION_US + positionUs) {
            buffer.n();
            h60 formatHolder = this.m;
            formatHolder.K();
            if (w(formatHolder, buffer, 0) != -4 || buffer.c(4)) {
                return;
            }
            boolean z = true;
            lastSampleTimeUs = buffer.q;
            // Samples earlier than v are still read and advance lastSampleTimeUs, but they are not
            // passed to the listener.
            if (buffer.q >= v) {
                z = false;
            }
            if (listener != null && !z) {
                buffer.q();
                // listener.a() receives none of the decoded floats, so only whether decoding
                // succeeded matters here.
                float[] rotation = parseMetadata(buffer.o);
                if (rotation != null) {
                    listener.a();
                }
            }
        }
    }

    private float[] parseMetadata(ByteBuffer byteBuffer) {
        // Payloads other than exactly 16 bytes yield null, so no listener call is made for them.
        if (byteBuffer.remaining() != 16) {
            return null;
        }
        byte[] array = byteBuffer.array();
        byteReader.reset(array, byteBuffer.limit());
        // Skips the first 4 bytes; arrayOffset is added because the ByteBuffer may start partway
        // into its backing array.
        byteReader.setPosition(byteBuffer.arrayOffset() + 4);
        float[] fArr = new float[3];
        for (int i = 0; i < 3; i++) {
            fArr[i] = Float.intBitsToFloat(byteReader.readInt());
        }
        return fArr;
    }
}
