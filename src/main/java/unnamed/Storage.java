package unnamed;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.text.Regex;

/**
 * The font import channel's side of the activity: one pick at a time (request 8251) with its
 * import directory, copied on its own thread.
 */
public final class Storage {
    /** Characters a stored font's file name may not keep: path separators, reserved and control characters. */
    public static final Regex FILE_NAME_UNSAFE = new Regex("[\\\\/:*?\"<>|\\u0000-\\u001f]");
    public final Activity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean disposed = new AtomicBoolean(false);
    public MethodChannel.Result pendingResult;
    public File importTarget;

    public Storage(Activity activity) {
        this.activity = activity;
    }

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
