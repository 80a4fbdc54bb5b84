package unnamed;

import android.net.ConnectivityManager;
import android.net.Network;

/**
 * Watches the default network for the LAN transfer: when a network is lost, the server's
 * connections are closed on the UI thread if it was the network the session serves.
 */
public final class LanNetworkCallback extends ConnectivityManager.NetworkCallback {
    public final LanTransferChannel owner;

    public LanNetworkCallback(LanTransferChannel owner) {
        this.owner = owner;
    }

    @Override
    public void onLost(Network network) {
        owner.activity.runOnUiThread(new DispatchRunnable2(14, owner, network));
    }
}
