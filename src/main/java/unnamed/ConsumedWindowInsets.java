/*
 * Insets wrapper for already-consumed window insets: attaching a root view does nothing, and
 * visibility queries go to the platform insets after their type is mapped.
 */
package unnamed;

import android.view.View;
import android.view.WindowInsets;

public final class ConsumedWindowInsets extends GestureWindowInsets {
    public static final int CONSUMED_MARKER;

    static {
        CONSUMED_MARKER = 0;
        // Wraps the platform's consumed insets once, at class load; the result is not stored here.
        InsetsRootHolder.wrap(WindowInsets.CONSUMED);
    }

    public ConsumedWindowInsets(InsetsRootHolder insetsRootHolder, WindowInsets windowInsets) {
        super(insetsRootHolder, windowInsets);
    }

    @Override
    public final void onRootViewAttached(View view) {
    }

    @Override
    public boolean isVisible(int i) {
        return platformInsets.isVisible(InsetsTypeMapper.toPlatformType(i));
    }
}
