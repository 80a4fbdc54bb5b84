/*
 * Reads frames from frameSource until it reports no more, then reports the outcome to frameSink
 * and closes the reader on every path. The first read is called with true and must succeed, or the
 * task fails as an I/O error.
 */
package unnamed;

import java.io.IOException;

public final class Http2ReadTask implements CancelSignal {
    public final FrameSink frameSink;
    public final FrameSource frameSource;

    public Http2ReadTask(FrameSink eventListener, FrameSource frameReader) {
        this.frameSink = eventListener;
        this.frameSource = frameReader;
    }

    @Override
    public final Object call() {
        FrameSink handler = this.frameSink;
        FrameSource reader = this.frameSource;
        try {
            if (!reader.nextFrame(true, this)) throw new IOException("Required SETTINGS preface not received");
            // Later frames are read with false until nextFrame returns false.
            for (; reader.nextFrame(false, this); ) {
            }
        } catch (IOException e) {
            // An I/O failure reports (2, 2, e) and returns normally; any other throwable reports
            // (3, 3) and then propagates.
            handler.report(2, 2, e);
            IoUtils.closeQuietly(reader);
            return Unit.INSTANCE;
        } catch (Throwable e) {
            handler.report(3, 3, null);
            IoUtils.closeQuietly(reader);
            throw e;
        }
        // A normal end of input reports (1, 9).
        handler.report(1, 9, null);
        IoUtils.closeQuietly(reader);
        return Unit.INSTANCE;
    }
}
