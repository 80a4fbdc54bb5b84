/*
 * Serves two roles depending on how it is built. get creates a fresh HandlerThread whose name i7.d
 * builds from a prefix and threadId: type 0 uses the async-adapter prefix, and any other type uses
 * the queueing-thread prefix. accept copies threadId into a ViewNode's k field and also sets u to
 * true when the id is 1.
 */
package unnamed;

import android.os.HandlerThread;

public final class HandlerThreadSupplier implements EventSupplier, ResultCallback2 {
    public final int threadId;
    public final int type;

    public HandlerThreadSupplier(int i, int i2) {
        this.type = i2;
        this.threadId = i;
    }

    /**
     * Keeps only the id; the binding and both positions are ignored. The type is fixed at 2, so
     * get always yields the queueing-thread name.
     */
    public HandlerThreadSupplier(PluginBinding pluginBinding, int i, PositionInfo positionInfo, PositionInfo positionInfo2) {
        this.type = 2;
        this.threadId = i;
    }

    @Override
    public Object get() {
        int i = this.type;
        int i2 = this.threadId;
        switch (i) {
            case 0:
                return new HandlerThread(i7.d("ExoPlayer:MediaCodecAsyncAdapter:", i2));
            default:
                return new HandlerThread(i7.d("ExoPlayer:MediaCodecQueueingThread:", i2));
        }
    }

    @Override
    public void accept(Object obj) {
        ViewNode node = (ViewNode) obj;
        // A null node throws NullPointerException before any field changes.
        node.getClass();
        int i = this.threadId;
        if (i == 1) {
            node.u = true;
        }
        node.k = i;
    }
}
