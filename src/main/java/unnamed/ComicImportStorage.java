package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.File;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import kotlin.collections.CollectionsKt;

// 管理漫画文件的私有存储目录，并对传入的路径做沙箱校验
public final class ComicImportStorage {

    // 根目录 files/，canonical 路径
    public final File rootDir;
    // 会话目录 lan_transfer/，canonical 路径
    public final String lanTransferDir;
    // 会话目录 local_import/（位于缓存目录），canonical 路径
    public final String localImportDir;

    // 通道 "h2read/comic_archive"
    public final MethodChannel archiveStore;

    public final Handler mainHandler;
    public final ExecutorService executor;

    public AtomicBoolean initialized;
    public String pendingPath;
    public boolean busy;

    public ComicImportStorage(Context context, BinaryMessenger downloadState) {
        try {
            this.rootDir = new File(context.getFilesDir().getCanonicalFile(), "").getAbsoluteFile();

            File lanTransfer = new File(context.getFilesDir().getCanonicalFile(), "lan_transfer");
            this.lanTransferDir = lanTransfer.getPath();

            File localImport = new File(context.getCacheDir().getCanonicalFile(), "local_import");
            this.localImportDir = localImport.getPath();

            this.archiveStore = new MethodChannel(downloadState, "h2read/comic_archive");
            this.mainHandler = new Handler(Looper.getMainLooper());
            this.executor = Executors.newSingleThreadExecutor();

            this.archiveStore.setMethodCallHandler(new ChannelHandler(5, this));
        } catch (Throwable thrown) {
            // getCanonicalFile() 的 IOException 不经声明原样抛出
            throw sneakyThrow(thrown);
        }
    }

    // flags 第 2 位：只接受 imports/ 下的路径；第 4 位：不接受会话目录下的路径
    public static File resolvePath(ComicImportStorage self, String path, int flags) throws ErrnoException, DataException {
        boolean importsOnly = (flags & 2) != 0;
        boolean allowSessions = (flags & 4) == 0;
        boolean validLanSession;
        boolean validLocalSession;

        String lanTransferDir = self.lanTransferDir;
        String localImportDir = self.localImportDir;
        File rootDir = self.rootDir;

        if (path != null && TextUtils2.startsWithChar(path, '/') && !TextUtils2.hasChar(path, '\\') && !TextUtils2.hasChar(path, '\u0000')) {
            // 路径中不能有空段、"." 或 ".."
            boolean segmentsValid = true;
            for (String segment : (List<String>) CollectionsKt.toList(TextUtils2.split(path.substring(1), new char[]{'/'}, 6))) {
                if (segment.length() == 0 || segment.equals(".") || segment.equals("..")) {
                    segmentsValid = false;
                    break;
                }
            }
            if (segmentsValid) {
                String importsBase = importsOnly ? new File(rootDir, "imports").getPath() : rootDir.getPath();
                if (allowSessions && StringUtils.startsWith(path, localImportDir + "/", false)) {
                    Pattern compile = Pattern.compile("(?:pick_|session_)[A-Za-z0-9_-]+/[^/]+");
                    validLocalSession = compile.matcher(TextUtils2.removePrefix(path, localImportDir + "/")).matches();
                } else {
                    validLocalSession = false;
                }
                if (allowSessions && StringUtils.startsWith(path, lanTransferDir + "/", false)) {
                    Pattern compile2 = Pattern.compile("session_[A-Za-z0-9_-]+/[^/]+");
                    validLanSession = compile2.matcher(TextUtils2.removePrefix(path, lanTransferDir + "/")).matches();
                } else {
                    validLanSession = false;
                }
                if (!StringUtils.startsWith(path, importsBase + "/", false) && !validLocalSession && !validLanSession) {
                    throw new DataException("漫画私有路径异常", null);
                }

                // 逐级检查，路径上任何一级都不能是符号链接
                File current = new File("/");
                for (String segment : (List<String>) CollectionsKt.toList(TextUtils2.split(path, new char[]{'/'}, 6))) {
                    current = new File(current, segment);
                    try {
                        if (OsConstants.S_ISLNK(Os.lstat(current.getPath()).st_mode)) {
                            throw new DataException("漫画私有路径异常", null);
                        }
                    } catch (ErrnoException e) {
                        if (e.errno != OsConstants.ENOENT) {
                            throw e;
                        }
                    }
                }
                return new File(path);
            }
        }
        throw new DataException("漫画私有路径异常", null);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
