package unnamed;

/**
 * Forwards DramaStore's observables to Dart on the drama channel: kind 0 sends each new download
 * progress as "offlineStatus" (the same map the "offlineStatus" call answers), kind 1 tells Dart
 * with "offlineChanged" that the offline copies changed, so it can list them again.
 */
public final class BridgeListener implements ValueListener {
    public final DramaPlayerBridge bridge;
    public final int kind;

    public BridgeListener(DramaPlayerBridge bridge, int kind) {
        this.bridge = bridge;
        this.kind = kind;
    }

    @Override
    public void onChanged(Object value) {
        switch (this.kind) {
            case 0:
                this.bridge.channel.invokeMethod("offlineStatus", DramaPlayerBridge.downloadProgressToMap(), null);
                return;
            default:
                this.bridge.channel.invokeMethod("offlineChanged", value, null);
                return;
        }
    }
}
