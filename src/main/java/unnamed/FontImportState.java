package unnamed;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.Regex;

/**
 * Font import from the system picker: at most one pick is pending, with the directory it imports
 * into. The copy runs on the single-thread executor.
 */
public final class FontImportState {
    /** Characters a file name may not hold; they are replaced by '_'. */
    public static final Regex FILE_NAME_UNSAFE = new Regex("[\\\\/:*?\"<>|\\x00-\\x1f]");

    public final Activity activity;
    public final ExecutorService executor;
    public final AtomicBoolean disposed;
    public MethodChannel.Result pendingResult;
    public File importTarget;

    public FontImportState(Activity activity) {
        this.activity = activity;
        this.executor = Executors.newSingleThreadExecutor();
        this.disposed = new AtomicBoolean(false);
    }

    /** Clears the pending pick, so the next pick is not refused as busy. */
    public final void reset() {
        this.pendingResult = null;
        this.importTarget = null;
    }

    public final void dispose() {
        this.disposed.set(true);
        reset();
        this.executor.shutdown();
    }
}
