/*
 * Broadcast receiver with two behaviours chosen by mode. Mode 0 ignores the sticky broadcast
 * delivered on registration and hands a state computed from the intent to an ImageLoaderTarget.
 * Any other mode sorts the active connection into an integer network type using
 * ConnectivityManager and reports it to a NetworkTypeReporter. On API 31 and above, a type of 5
 * leads to registering a telephony callback instead of a direct report.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public final class NetworkReceiver extends BroadcastReceiver {
    /**
     * Selects the branch in onReceive; only 0 is handled separately, and every other value takes
     * the network-type path.
     */
    public final int mode;
    /**
     * Cast in onReceive to ImageLoaderTarget for mode 0 and to NetworkTypeReporter otherwise, so
     * it must match the mode or a ClassCastException follows.
     */
    public final Object target;

    public NetworkReceiver(int mode, Object target) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        int i = mode;
        Object obj = this.target;
        switch (i) {
            case 0:
                // Skips the cached broadcast that is replayed when the receiver is registered, so
                // only later changes reach the target.
                if (isInitialStickyBroadcast()) {
                    return;
                }
                ImageLoaderTarget imageLoaderTarget = (ImageLoaderTarget) obj;
                imageLoaderTarget.onResult(NetworkStateUtils.fromBroadcast(context, intent, imageLoaderTarget.settings, imageLoaderTarget.state));
                return;
            default:
                NetworkTypeReporter networkTypeReporter = (NetworkTypeReporter) obj;
                NetworkInfo activeNetworkInfo;
                int networkType;
                // Stays 0 when there is no ConnectivityManager or when reading the active network
                // is denied.
                networkType = 0;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService("connectivity");
                lookup:
                if (connectivityManager != null) {
                    try {
                        activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                    } catch (SecurityException securityException) {
                        // Without access to the network state the type stays unknown
                        break lookup;
                    }
                    // A missing or disconnected network reports 1.
                    if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
                        int type = activeNetworkInfo.getType();
                        // Platform types 0, 4 and 5 are mobile variants and are refined by their
                        // radio subtype. 1 (Wi-Fi) maps to 2, 6 (WiMAX) to 5, 9 (Ethernet) to 7,
                        // and any other type to 8.
                        switch (type) {
                            case 0:
                            case 4:
                            case 5:
                                // Subtypes 1 and 2 (GPRS, EDGE) give 3, the other listed subtypes
                                // give 4, 13 (LTE) gives 5, 18 (IWLAN) gives 2 like Wi-Fi, and
                                // unlisted subtypes give 6. For example, a connected mobile
                                // network on LTE yields 5.
                                switch (activeNetworkInfo.getSubtype()) {
                                    case 1:
                                    case 2:
                                        networkType = 3;
                                        break;
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                    case 8:
                                    case 9:
                                    case 10:
                                    case 11:
                                    case 12:
                                    case 14:
                                    case 15:
                                    case 17:
                                        networkType = 4;
                                        break;
                                    case 13:
                                        networkType = 5;
                                        break;
                                    case 18:
                                        networkType = 2;
                                        break;
                                    case 20:
                                        // Subtype 20 (NR) maps to 9 only from API 29; on older
                                        // versions the type is left at 0.
                                        if (AndroidVersion.sdkInt >= 29) {
                                            networkType = 9;
                                            break;
                                        }
                                        break;
                                    default:
                                        networkType = 6;
                                        break;
                                }
                                break;
                            case 1:
                                networkType = 2;
                                break;
                            case 6:
                                networkType = 5;
                                break;
                            case 9:
                                networkType = 7;
                                break;
                            default:
                                networkType = 8;
                                break;
                        }
                    } else {
                        networkType = 1;
                    }
                }
                // Only a type of 5 on API 31 or later skips the direct update.
                if (AndroidVersion.sdkInt < 31 || networkType != 5) {
                    NetworkTypeReporter.update(networkType, networkTypeReporter);
                } else {
                    try {
                        // Registers a DisplayInfoCallback for the reporter on the main executor
                        // and unregisters it right after. If any step throws a RuntimeException,
                        // including getClass on a null service, 5 is reported directly instead.
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                        telephonyManager.getClass();
                        DisplayInfoCallback displayInfoCallback = new DisplayInfoCallback(networkTypeReporter);
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), displayInfoCallback);
                        telephonyManager.unregisterTelephonyCallback(displayInfoCallback);
                    } catch (RuntimeException unused) {
                        NetworkTypeReporter.update(5, networkTypeReporter);
                    }
                }
                return;
        }
    }
}
