package unnamed;

import android.app.Activity;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;

/**
 * The shared-storage browser and local import: lists shared storage, copies books and fonts from
 * it, and manages the import sessions in cache/local_import. One read and one permission request
 * may be pending at a time.
 */
public final class LocalImportState {
    public final Activity activity;
    public final ImportSessionManager sessionManager;
    public final FileImporter importer;
    public final ExecutorService executor;
    public final AtomicBoolean cancelled;
    public boolean exportMode;
    public MethodChannel.Result pendingPermission;
    public MethodChannel.Result pendingRead;

    public LocalImportState(Activity activity) {
        this.activity = activity;
        this.sessionManager = new ImportSessionManager(activity.getCacheDir(), new ValueConverter(0));
        this.executor = Executors.newSingleThreadExecutor();
        this.cancelled = new AtomicBoolean(false);
        // Links are told by ValueConverter kind 0, files are opened by open() (FileTask mode 2),
        // directories are walked in name order, and run() is the cancel check.
        this.importer = new FileImporter(
                new ValueConverter(0),
                (dir, visitor) -> {
                    File[] children = ((File) dir).listFiles();
                    if (children != null) {
                        Arrays.sort(children);
                        for (File child : children) {
                            if (!((Boolean) ((kotlin.jvm.functions.Function1) visitor).invoke(child)).booleanValue()) {
                                break;
                            }
                        }
                    }
                    return Unit.INSTANCE;
                },
                new FileTask(1, this, LocalImportState.class, "open", "open(Ljava/io/File;)Ljava/io/InputStream;", 0, 0, 2),
                new ActionTask(0, this, LocalImportState.class, "run", "run()V", 0, 0, 1));
    }

    /** The cancel check: a "cancel" call stops the read at its next step. */
    public final void run() {
        if (this.cancelled.get()) {
            throw new CancellationException("已取消读取");
        }
    }

    /** Shared storage may be read (or, in export mode, written) only with the permission granted. */
    public final void prepare() {
        String permission = this.exportMode ? "android.permission.WRITE_EXTERNAL_STORAGE" : "android.permission.READ_EXTERNAL_STORAGE";
        if (this.activity.checkSelfPermission(permission) != 0) {
            throw new IllegalArgumentException("存储权限未授予");
        }
    }

    public final ArrayList loadRoots() {
        return StorageRoots.listRoots(this.activity);
    }

    public final void dispose() {
        this.cancelled.set(true);
        this.executor.shutdown();
    }
}
