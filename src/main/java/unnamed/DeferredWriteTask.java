/*
 * Runnable that opens an event on the player's listeners and sends event 26 carrying the payload
 * and sequence. It then reports 26 through the player's error reporter, but only if the player
 * still holds that payload.
 */
package unnamed;

public final class DeferredWriteTask implements Runnable {

    public final SessionHolder server;
    public final Object payload;
    public final long sequence;

    public DeferredWriteTask(SessionHolder server, Object payload, long sequence) {
        this.server = server;
        this.payload = payload;
        this.sequence = sequence;
    }

    @Override
    public final void run() {
        DetailPresenter host = this.server.state;
        int sdkInt = AndroidVersion.sdkInt;
        AudioPlayer player = host.player;
        EventListeners listeners = player.listeners;
        PluginBinding binding = listeners.beginEvent();
        Object payload = this.payload;
        listeners.sendEvent(binding, 26, new ChannelHandler(binding, payload, this.sequence));
        // This is a reference comparison, so an equal but distinct payload object does not trigger
        // the report.
        if (player.currentPayload == payload) {
            player.errors.report(26, new ErrorReporter(13));
        }
    }
}
