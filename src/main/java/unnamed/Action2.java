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
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * The local import channel's side of the activity: the storage permission (request 8243) with the
 * call waiting for it, one shared-storage read at a time on its own thread, and the import cache
 * sessions.
 */
public final class Action2 {
    public final Activity activity;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean cancelled = new AtomicBoolean(false);
    public final ImportSessionManager sessionManager;
    public final FileImporter importer;
    public boolean exportMode;
    public MethodChannel.Result pendingPermission;
    public MethodChannel.Result pendingRead;

    public Action2(Activity activity) {
        this.activity = activity;
        Function1<File, Boolean> isSymlink = FontUtils::isSymlink;
        this.sessionManager = new ImportSessionManager(activity.getCacheDir(), isSymlink);
        this.importer = new FileImporter(isSymlink, (Function2<File, Function1<File, Boolean>, Unit>) Action2::walk,
                new FileTask(1, this, Action2.class, "open", "open(Ljava/io/File;)Ljava/io/InputStream;", 0, 0, 2),
                new ActionTask(0, this, Action2.class, "run", "run()V", 0, 0, 1));
    }

    /** Hands a directory's entries, by name, to the visitor until it answers false. */
    public static Unit walk(File dir, Function1<File, Boolean> visitor) {
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!visitor.invoke(file)) {
                    break;
                }
            }
        }
        return Unit.INSTANCE;
    }

    /** Stops a read that "cancel" was called for. */
    public final void run() {
        if (this.cancelled.get()) {
            throw new CancellationException("已取消读取");
        }
    }

    /** Shared storage is read only while not cancelled and with the storage permission. */
    public final void prepare() {
        run();
        if (this.activity.checkSelfPermission(this.exportMode ? "android.permission.WRITE_EXTERNAL_STORAGE" : "android.permission.READ_EXTERNAL_STORAGE") != 0) {
            throw new IllegalArgumentException("未取得共享存储权限，请先授权");
        }
    }

    public final ArrayList<File> loadRoots() {
        return StorageRoots.listRoots(this.activity);
    }

    public final void dispose() {
        this.cancelled.set(true);
        this.pendingPermission = null;
        this.pendingRead = null;
        this.executor.shutdown();
    }
}
