/*
 * Static helpers for the window sidecar library: one gets the sidecar implementation using the
 * application context, and one reads and parses its API version.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.window.sidecar.SidecarInterface;
import androidx.window.sidecar.SidecarProvider;

public abstract class SidecarCompat {
    public static SidecarInterface getSidecar(Context context) {
        return SidecarProvider.getSidecarImpl(context.getApplicationContext());
    }

    public static SidecarVersion fetchSidecarVersion() {
        // Returns null if the version string is null or empty, if the sidecar classes are missing
        // at run time, or if the call is unsupported.
        try {
            String apiVersion = SidecarProvider.getApiVersion();
            if (!TextUtils.isEmpty(apiVersion)) {
                SidecarVersion base = SidecarVersion.BASE;
                return VersionParser.parseVersion(apiVersion);
            }
            return null;
        } catch (NoClassDefFoundError e) {
            return null;
        } catch (UnsupportedOperationException e) {
            return null;
        }
    }
}
