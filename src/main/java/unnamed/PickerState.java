package unnamed;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The book picker: at most one pick is pending; the picked document is read on the
 * single-thread executor into a pick_ session of the local import cache.
 */
public final class PickerState {
    public final Activity activity;
    public final ImportSessionManager sessionManager;
    public final ExecutorService executor;
    public final AtomicBoolean cancelled;
    public MethodChannel.Result pending;
    public boolean pickComicOrigins;

    public PickerState(Activity activity) {
        this.activity = activity;
        // Sessions live in cache/local_import; ValueConverter kind 0 tells a symbolic link.
        this.sessionManager = new ImportSessionManager(activity.getCacheDir(), new ValueConverter(0));
        this.executor = Executors.newSingleThreadExecutor();
        this.cancelled = new AtomicBoolean(false);
    }

    /** Ends the picker: a read still running reports nothing. */
    public final void reset() {
        this.cancelled.set(true);
        this.pending = null;
        this.executor.shutdown();
    }
}
