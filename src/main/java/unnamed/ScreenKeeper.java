package unnamed;

import android.view.Window;

import java.util.LinkedHashSet;

/**
 * Keeps the window's screen on (FLAG_KEEP_SCREEN_ON, 128) for the page's own wish and for the
 * download leases. While leases exist, both count only as long as the activity is resumed.
 */
public final class ScreenKeeper {
    public final Window window;
    public final LinkedHashSet keepOnRequests = new LinkedHashSet();
    public boolean keepOn;
    public boolean resumed;

    public ScreenKeeper(Window window) {
        this.window = window;
    }

    public final void apply() {
        if (this.resumed && (this.keepOn || !this.keepOnRequests.isEmpty())) {
            this.window.addFlags(128);
        } else {
            this.window.clearFlags(128);
        }
    }
}
