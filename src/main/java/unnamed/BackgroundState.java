package unnamed;

import android.app.Activity;
import android.net.Uri;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The reader background channel's side of the activity: one image pick at a time (request 8252),
 * read into files/h2read/appearance as a bg_ file on its own thread.
 */
public final class BackgroundState {
    public final Activity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelFlag = new AtomicBoolean(false);
    public MethodChannel.Result pendingPick;

    public BackgroundState(Activity activity) {
        this.activity = activity;
    }

    /** Copies the picked image to a new bg_ file and gives its path; a failed copy leaves none. */
    public final String readBackground(Uri uri) throws IOException {
        File dir = new File(this.activity.getFilesDir(), "h2read/appearance");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("appearance");
        }
        File target = new File(dir, "bg_" + System.currentTimeMillis());
        try (InputStream in = this.activity.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(target)) {
            if (in == null) {
                throw new IOException("open");
            }
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | RuntimeException e) {
            target.delete();
            throw e;
        }
        return target.getPath();
    }

    public final void dispose() {
        this.cancelFlag.set(true);
        this.pendingPick = null;
        this.executor.shutdown();
    }
}
