/*
 * Forwards display-info changes to NetworkTypeReporter.a as a single code. The override network
 * types 3, 4 and 5 (the platform's NR override values) map to 10, and every other value maps to 5.
 */
package unnamed;

import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;

public final class DisplayInfoCallback extends TelephonyCallback implements TelephonyCallback.DisplayInfoListener {
    public final NetworkTypeReporter reporter;

    public DisplayInfoCallback(NetworkTypeReporter networkTypeReporter) {
        this.reporter = networkTypeReporter;
    }

    @Override
    public final void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
        int overrideNetworkType = telephonyDisplayInfo.getOverrideNetworkType();
        NetworkTypeReporter.a((overrideNetworkType == 3 || overrideNetworkType == 4 || overrideNetworkType == 5) ? 10 : 5, this.reporter);
    }
}
