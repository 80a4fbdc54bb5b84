package unnamed;

import io.flutter.plugin.common.MethodChannel;

/**
 * Answers a parked keep-alive "update" call with whether the service took it.
 */
public final class PlaybackCallback {
    public final MethodChannel.Result result;

    /**
     * The kind is not stored: 1 is the only one built.
     */
    public PlaybackCallback(int kind, MethodChannel.Result result) {
        this.result = result;
    }

    public final void complete(Boolean value) {
        this.result.success(value);
    }
}
