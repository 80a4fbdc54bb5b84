package unnamed;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.jvm.functions.Function1;

/**
 * The book picker channel's side of the activity: one pick at a time (request 8242), imported on
 * its own thread into a session of the local import cache.
 */
public final class PickerState {
    public final Activity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final ImportSessionManager sessionManager;
    public MethodChannel.Result pending;
    public boolean pickComicOrigins;

    public PickerState(Activity activity) {
        this.activity = activity;
        this.sessionManager = new ImportSessionManager(activity.getCacheDir(), (Function1<java.io.File, Boolean>) FontUtils::isSymlink);
    }

    public final void reset() {
        this.cancelled.set(true);
        this.pending = null;
        this.executor.shutdown();
    }
}
