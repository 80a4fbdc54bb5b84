package unnamed;

import java.util.Map;

import kotlin.collections.MapsKt;

/**
 * Headers ImageInterceptor sets on every image request. The default values are not part of this
 * code, so none are set.
 */
public final class HeaderDefaults {
    private HeaderDefaults() {
    }

    public static Map headers() {
        return MapsKt.emptyMap();
    }
}
