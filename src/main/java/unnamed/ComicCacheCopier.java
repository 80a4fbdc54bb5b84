/*
 * Copies a comic directory tree into a fresh target and refuses any source or target path that
 * differs from its canonical form, any target that already exists, and anything that is neither a
 * directory nor a regular file. For image files the caller's fetch is tried first, and a true
 * result counts as done. Every other file is streamed byte by byte and synced to disk. The
 * callback's cancel check runs between steps, so a copy can be cut between any two chunks.
 */
package unnamed;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.Set;

public abstract class ComicCacheCopier {
    public static final Set<String> imageExtensions = ArrayHelpers.setOf(new String[]{"jpg", "jpeg", "png", "webp", "gif", "bmp"});

    /**
     * Sources whose absolute path is already in visitedPaths are skipped; the set is only read
     * here, so the caller must fill it.
     */
    public static void copyTree(File file, File file2, Set visitedPaths, CallbackSink callback, HttpFetcher createNewImageCall) throws IOException {
        callback.checkCancelled();
        ensureCanonicalPath(file);
        ensureCanonicalPath(file2);
        String absolutePath = file.getAbsolutePath();

        if (visitedPaths.contains(absolutePath)) {
            return;
        }
        // An existing target is never overwritten: the copy stops with an error.
        if (file2.exists()) {
            Failures.fail("漫画暂存目标已存在");
            return;
        }
        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            // listFiles gives null for an unreadable directory, which stops the copy with an error.
            if (listFiles == null) {
                Failures.fail("无法读取旧漫画目录");
                return;
            }
            if (!file2.mkdirs()) {
                Failures.fail("无法创建漫画暂存目录");
                return;
            }

            for (File file3 : listFiles) {
                copyTree(file3, new File(file2, file3.getName()), visitedPaths, callback, createNewImageCall);
            }
            callback.checkCancelled();
            return;
        }
        if (!file.isFile()) {
            Failures.fail("漫画暂存包含不安全文件");
            return;
        }
        String lowerCase = FileNames.extensionOf(file).toLowerCase(Locale.ROOT);
        Set set = imageExtensions;
        // The extension is compared in lower case, so photo.PNG goes through the fetch; a false
        // result falls through to a plain copy.
        if (set.contains(lowerCase) && ((Boolean) createNewImageCall.fetch(file, file2)).booleanValue()) {
            callback.checkCancelled();
            return;
        }
        // A fetch that returned false must leave no target behind, because the copy stops here
        // rather than overwrite it.
        if (file2.exists()) {
            Failures.fail("漫画图片链接失败后目标已存在");
            return;
        }

        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            FileOutputStream fileOutputStream = new FileOutputStream(file2);
            try {
                // Copies in 128 KiB chunks and checks for cancellation before each read and each
                // write.
                byte[] bArr = new byte[131072];
                while (true) {
                    callback.checkCancelled();
                    int read = fileInputStream.read(bArr);
                    if (read < 0) {
                        break;
                    }
                    callback.checkCancelled();
                    fileOutputStream.write(bArr, 0, read);
                }

                // Syncing before close forces the copied bytes to the storage device, so a
                // finished copy survives a crash.
                FileDescriptor fd = fileOutputStream.getFD();
                fd.sync();
            } catch (Throwable th) {
                RuntimeChecks.closeWithSuppressed(fileOutputStream, th);
                throw th;
            }
            fileOutputStream.close();
        } catch (Throwable th) {
            RuntimeChecks.closeWithSuppressed(fileInputStream, th);
            throw th;
        }
        fileInputStream.close();
        callback.checkCancelled();
    }

    public static void ensureCanonicalPath(File file) throws IOException {
        String path = file.getAbsoluteFile().getPath();
        // The canonical form resolves symbolic links and dot segments, so a link anywhere in the
        // path makes it differ from the absolute path.
        String path2 = file.getCanonicalFile().getPath();

        if (RuntimeChecks.isEqual(path, path2)) {
            return;
        }
        Failures.fail("漫画暂存拒绝链接或非规范路径");
        throw new IOException("漫画暂存拒绝链接或非规范路径");
    }
}
