/*
 * Drives one export request over the "h2read/export" method channel. The constructor registers a
 * ChannelHandler on this session, and the session owns a single-thread executor. While a request
 * is open, its pending Result sits in callback alongside exportFile, pendingName, completed and
 * finishing. finishWithSuccess and finishWithError each send the reply at most once and reset that
 * state. validateExportPath accepts only a non-empty staged file placed directly in the app's
 * private exports directory, with a hashed name and no symbolic link anywhere on its path. dispose
 * cancels the work, revokes recorded URI grants, detaches the handler and fails any pending reply
 * before shutting the executor down.
 */
package unnamed;

import android.app.Activity;
import android.net.Uri;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import com.welrarex.h2read_flutter.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;

public final class ExportSession {
    public final MethodChannel channel;
    public final Activity activity;
    public final ExecutorService executor;
    /**
     * Set by dispose; ensureNotCancelled turns it into a CancellationException, so running work
     * can stop between steps.
     */
    public final AtomicBoolean cancelled;
    /**
     * Pending channel reply; null means no request is waiting. Both finish methods check it and
     * clear it, so a second reply is dropped.
     */
    public MethodChannel.Result callback;
    public String pendingName;
    public File exportFile;
    /**
     * URIs that revokeGrants later revokes through the activity; insertion order is kept, so they
     * are revoked in the order they were added.
     */
    public final LinkedHashSet grantedUris;
    /**
     * When true, dispose does not report the pending request as closed.
     */
    public boolean completed;
    public boolean finishing;
    public ExportSession(MainActivity activityUnwrapped,
                BinaryMessenger messenger) {
        this.activity = Objects.requireNonNull(activityUnwrapped);
        this.channel = new MethodChannel(Objects.requireNonNull(messenger),
                "h2read/export");
        this.executor = Executors.newSingleThreadExecutor();
        this.cancelled = new AtomicBoolean(false);
        this.pendingName = "";
        this.grantedUris = new LinkedHashSet();
        // Registered last, after every field is set, so incoming calls see a fully built session.
        channel.setMethodCallHandler(new ChannelHandler(3, this));
    }

    public static boolean isSymbolicLink(File file) throws ErrnoException {
        try {
            // lstat inspects the path itself without following it, so a link that points to a
            // regular file still counts as a link.
            return OsConstants.S_ISLNK(Os.lstat(file.getPath()).st_mode);
        } catch (ErrnoException exception) {
            // A path that does not exist is not a link; any other errno goes to the caller.
            if (exception.errno == OsConstants.ENOENT) return false;
            else throw exception;
        }
    }

    /** Exporting into shared storage needs the write permission granted. */
    public void prepare() {
        // checkSelfPermission returns 0 only when the permission is granted, so any other result
        // stops the export with an IllegalArgumentException.
        if (activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            throw new IllegalArgumentException("存储权限未授予");
        }
    }

    /** Whether the path itself is a symbolic link, for the shared-directory path checks. */
    public boolean link(File file) throws ErrnoException {
        return isSymbolicLink(file);
    }

    public void ensureNotCancelled() {
        if (cancelled.get()) {
            throw new CancellationException("已取消导出");
        }
    }

    public void dispose() {
        cancelled.set(true);
        // Failures while revoking grants are swallowed, so the handler is still detached and the
        // executor is still shut down.
        try {
            revokeGrants();
        } catch(Throwable throwable) {}
        channel.setMethodCallHandler(null);
        // Sent before shutdown so the Dart side is not left waiting; finishWithError clears
        // callback, so any later finish call does nothing.
        if (!completed && callback != null) {
            finishWithError("closed",
                    new IllegalStateException("导出页面已关闭，请检查目标文件"));
        }
        // shutdown still lets an already queued task run; only the cancelled flag asks that task
        // to stop early.
        executor.shutdown();
    }

    public void revokeGrants() {
        for (Uri uri : (Set<Uri>) grantedUris) {
            activity.revokeUriPermission(uri, 1);
        }
        // Cleared after the loop, so a second dispose revokes nothing again.
        grantedUris.clear();
    }

    public void finishWithSuccess(Object result) {
        MethodChannel.Result result2 = callback;
        if (result2 == null) {
            return;
        }
        // State is reset before the reply is sent, so a repeat call returns early even if success
        // throws.
        callback = null;
        exportFile = null;
        pendingName = "";
        completed = false;
        finishing = false;
        result2.success(result);
    }

    public File validateExportPath(String path) throws ErrnoException, IOException {
        // 校验路径安全性
        File canonicalRootDir = new File(activity.getFilesDir(), "h2read/exports")
                .getCanonicalFile();
        File absolutePath = new File(path).getAbsoluteFile();

        // The file must sit directly in the root, not in a subfolder, and must exist as a regular
        // file; a zero-length file is refused.
        if (!ObjectUtils.areEqual(absolutePath.getParentFile(), canonicalRootDir)
                || !absolutePath.isFile() || !(absolutePath.length() > 0L)) {
            Failures.fail("拒绝导出非完整私有暂存");
            return null;
        }

        // Accepted names are 64 lowercase hex characters, a dash and a decimal number, ending in
        // .txt or .epub. For example, a 64-character hash followed by "-7.epub" passes, while an
        // uppercase hash or a ".pdf" ending does not.
        Pattern exportFileNamePattern = Pattern.compile(
                "[a-f0-9]{64}-[0-9]+\\.(txt|epub)");
        String exportName = absolutePath.getName();

        if (!(exportFileNamePattern.matcher(exportName).matches())) {
            Failures.fail("拒绝导出非完整私有暂存");
            return null;
        }
        // 路径上任一级是符号链接都拒绝
        for (File current = absolutePath; current != null;
             current = current.getParentFile()) {
             // Walks from the file up to the filesystem root and checks each ancestor with lstat,
             // so a linked directory above the exports root is refused as well.
             if (isSymbolicLink(current)) {
                 Failures.fail("导出拒绝符号链接");
                 return null;
             }
        }
        // The absolute path must already be its own canonical form, so any path that still needs
        // resolving is rejected.
        if (!(ObjectUtils.areEqual(absolutePath.getCanonicalFile(), absolutePath))) {
            Failures.fail("导出路径异常");
            return null;
        }
        return absolutePath;
    }

    public void finishWithError(String code, Exception error) {
        MethodChannel.Result result = callback;
        if (result == null) {
            return;
        }
        callback = null;
        exportFile = null;
        pendingName = "";
        completed = false;
        finishing = false;
        // Only the first suppressed exception is used; its message is appended as cleanup
        // information after a full-width semicolon.
        Throwable suppressed = error.getSuppressed().length == 0
                ? null : error.getSuppressed()[0];
        String cleanupError = suppressed != null ? suppressed.getMessage()
                : null;
        String message;
        // For example, a CancellationException whose suppressed error has the message "X" yields
        // "已取消导出；X". An error with a null message and nothing suppressed yields the generic
        // failure text.
        if (code.equals("no_documents_ui"))
            message = "系统文件选择器不可用，请" + "选择本地目录";
        else if (error instanceof CancellationException)
            message = "已取消导出" + (cleanupError != null
                    ? "；" + cleanupError : "");
        else message = (error.getMessage() != null
                ? error.getMessage() : "导出失败，请检查目标文件")
                + (cleanupError != null ? "；" + cleanupError : "");

        // No details object is sent, so the Dart side gets only the code and the message.
        result.error(code, message, null);
    }

}
