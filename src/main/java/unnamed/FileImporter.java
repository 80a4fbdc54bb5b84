package unnamed;

import android.system.ErrnoException;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;

public final class FileImporter {
    public final Function1 checker;
    public final Function2 walker;
    public final Function1 opener;
    public final Function0 cancelToken;

    public FileImporter(Function1 checker, Function2 walker,
                        Function1 opener, Function0 cancelToken) {
        this.checker = checker;
        this.walker = walker;
        this.opener = opener;
        this.cancelToken = cancelToken;
    }

    public final File resolveSafe(File root, File rel) {
        try {
            cancelToken.invoke();
            File canon = root.getCanonicalFile();
            File abs = rel.getAbsoluteFile();
            List split = TextUtils2.split(abs.getPath(), new char[]{'/'}, 6);
            if (!split.isEmpty()) {
                java.util.Iterator iterator = split.iterator();
                while (iterator.hasNext()) {
                    String segment = (String) iterator.next();
                    if (ObjectUtils.isEqual(segment, "..") || ObjectUtils.isEqual(segment, ".")) {
                        Failures.fail("");
                        return null;
                    }
                }
            }
            if (TextUtils2.containsChar(abs.getPath(), '\\') || TextUtils2.containsChar(abs.getPath(), '\u0000')) {
                Failures.fail("");
                return null;
            }
            if (!abs.equals(canon) && !StringUtils.startsWith(abs.getPath(), canon.getPath() + "/", false)) {
                Failures.fail("不能访问共享存储以外的路径");
                return null;
            }
            File file = canon;
            Function1 activationSource = this.checker;
            if (((Boolean) activationSource.invoke(file)).booleanValue()) {
                Failures.fail("");
                return null;
            }
            String remainder = TextUtils2.trimChar(TextUtils2.removeCommonPrefix(abs.getPath(), canon.getPath()), '/');
            List relSegs;
            if (remainder.length() == 0) {
                relSegs = CollectionsKt.emptyList();
            } else {
                relSegs = TextUtils2.split(remainder, new char[]{'/'}, 6);
            }
            boolean isAndroid = relSegs.size() >= 2 && StringUtils.equalsText((String) relSegs.get(0), "Android");
            if (isAndroid) {
                Set protectedDirs = SetsKt.setOf(new String[]{"data", "obb", "sandbox"});
                String lower = ((String) relSegs.get(1)).toLowerCase(Locale.ROOT);
                if (protectedDirs.contains(lower)) {
                    Failures.fail("不能访问系统保护目录");
                    return null;
                }
            }
            File cur = canon;
            java.util.Iterator iterator4 = relSegs.iterator();
            while (iterator4.hasNext()) {
                File cur2 = new File(cur, (String) iterator4.next());
                if (((Boolean) activationSource.invoke(cur2)).booleanValue()) {
                    Failures.fail("");
                    return null;
                }
                cur = cur2;
            }
            if (!ObjectUtils.isEqual(abs.getCanonicalFile(), abs)) {
                Failures.fail("");
                return null;
            }
            return abs;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final Map importSingle(File root, File rel, File sharedDirectory) throws IOException {
        File src = resolveSafe(root, rel);
        if (!src.isFile() || !ObjectUtils.isSupportedName(src.getName())) {
            Failures.fail("");
            return null;
        }
        long sizeLimit = ObjectUtils.sizeLimitFor(src.getName());
        long fileSize = src.length();
        if (fileSize <= 0) {
            Failures.fail("");
            return null;
        }
        if (fileSize > sizeLimit) {
            Failures.fail(ObjectUtils.errorMessageFor(src.getName()));
            return null;
        }
        ImportSessionManager manager = new ImportSessionManager(sharedDirectory, this.checker);
        File workDir = manager.createSessionDir("pick_");
        try {
            if (workDir.getUsableSpace() < fileSize + 67108864L) {
                throw new IllegalArgumentException("存储空间不足，导入需保留至少64MB可用空间");
            }
            File tmp = new File(workDir, src.getName());
            if (!tmp.createNewFile()) {
                throw new IllegalArgumentException("导入暂存已存在");
            }
            Closeable closeable = (Closeable) this.opener.invoke(resolveSafe(root, src));
            long copied;
            try {
                InputStream in = (InputStream) closeable;
                FileOutputStream out = new FileOutputStream(tmp);
                try {
                    byte[] buffer = new byte[65536];
                    copied = 0L;
                    while (true) {
                        cancelToken.invoke();
                        int read = in.read(buffer);
                        if (read < 0) {
                            break;
                        }
                        copied += read;
                        if (copied > sizeLimit) {
                            throw new IllegalArgumentException(ObjectUtils.errorMessageFor(src.getName()).toString());
                        }
                        if (workDir.getUsableSpace() < read + 67108864L) {
                            throw new IllegalArgumentException("存储空间不足，导入需保留至少64MB可用空间");
                        }
                        out.write(buffer, 0, read);
                    }
                } catch (Throwable e) {
                    ObjectUtils.closeFinally(out, e);
                    throw e;
                }
                out.close();
            } catch (Throwable e) {
                ObjectUtils.closeFinally(closeable, e);
                throw e;
            }
            ObjectUtils.closeFinally(closeable, null);
            if (copied <= 0L || copied != fileSize) {
                throw new IllegalArgumentException("文件复制不完整，请重新选择；原文件保留");
            }
            // Re-check the source path after copying
            resolveSafe(root, src);
            return CoroutineLauncher.mapOf(new Pair[]{
                    new Pair("path", tmp.getPath()),
                    new Pair("name", src.getName()),
                    new Pair("bytes", Long.valueOf(copied))});
        } finally {
            manager.releaseSession(workDir);
        }
    }

    public final Map importBatch(ArrayList list, File sharedDirectory) {
        try {
            if (list.isEmpty() || list.size() > 20) {
                Failures.fail("每个会话最多20个文件，已选文件保留");
                return null;
            }
            ArrayList arrayList = new ArrayList(CollectionSizes.sizeOf(list));
            for (Object obj : list) {
                Pair pair = (Pair) obj;
                File file = resolveSafe((File) pair.getFirst(), (File) pair.getSecond());
                if (file.isFile() && ObjectUtils.isSupportedName(file.getName())) {
                    long length = file.length();
                    long sizeLimit = ObjectUtils.sizeLimitFor(file.getName());
                    if (length <= sizeLimit) {
                        arrayList.add(file);
                        continue;
                    }
                    Failures.fail(ObjectUtils.errorMessageFor(file.getName()));
                    return null;
                }
                Failures.fail("源文件已失效或格式不支持，请重新选择；原文件保留");
                return null;
            }
            ArrayList sizes = new ArrayList(CollectionSizes.sizeOf(arrayList));
            for (Object obj : arrayList) {
                sizes.add(Long.valueOf(((File) obj).length()));
            }
            long freeBytes = sharedDirectory.getUsableSpace();
            if (sizes.isEmpty() || sizes.size() > 20) {
                Failures.fail("每个会话最多20个文件，已选文件保留");
                return null;
            }
            if (!sizes.isEmpty()) {
                for (Object obj : sizes) {
                    long longValue = ((Number) obj).longValue();
                    if (longValue <= 0 || longValue > 2147483648L) {
                        Failures.fail("会话总大小超过2GB或源文件为空，已选文件保留");
                        return null;
                    }
                }
            }
            long totalSize = 0;
            for (Object obj : sizes) {
                totalSize += ((Number) obj).longValue();
            }
            if (totalSize > 2147483648L) {
                Failures.fail("会话总大小超过2GB或源文件为空，已选文件保留");
                return null;
            }
            long totalSize2 = 0;
            for (Object obj : sizes) {
                totalSize2 += ((Number) obj).longValue();
            }
            if (freeBytes < 67108864 + totalSize2) {
                Failures.fail("存储空间不足，需保留至少64MB；已选文件保留");
                return null;
            }
            ImportSessionManager manager = new ImportSessionManager(sharedDirectory, this.checker);
            File sharedSessionDirectory = manager.createSessionDir("session_");
            try {
                ArrayList stagedFiles = new ArrayList(CollectionSizes.sizeOf(arrayList));
                int i = 0;
                for (Object obj : arrayList) {
                    int idx = i + 1;
                    if (i < 0) {
                        CollectionsKt.throwIndexOverflow();
                    }
                    File file = (File) obj;
                    long expectedSize = ((Number) sizes.get(i)).longValue();
                    if (file.length() != expectedSize) {
                        throw new IllegalArgumentException("源文件已改变，请重新选择；原文件保留");
                    }
                    File file2 = new File(sharedSessionDirectory, i + "." + TextUtils2.substringAfterLast(file.getName(), '.', file.getName()));
                    if (!file2.createNewFile()) {
                        throw new IllegalArgumentException("导入暂存已存在");
                    }
                    Closeable closeable = (Closeable) this.opener.invoke(resolveSafe((File) ((Pair) list.get(i)).getFirst(), file));
                    long copied;
                    try {
                        InputStream in = (InputStream) closeable;
                        FileOutputStream out = new FileOutputStream(file2);
                        try {
                            byte[] buffer = new byte[65536];
                            copied = 0L;
                            while (true) {
                                cancelToken.invoke();
                                int read = in.read(buffer);
                                if (read < 0) {
                                    out.flush();
                                    break;
                                }
                                copied += read;
                                if (copied > expectedSize) {
                                    throw new IllegalArgumentException("源文件已改变，请重新选择；原文件保留");
                                }
                                if (sharedSessionDirectory.getUsableSpace() < read + 67108864L) {
                                    throw new IllegalArgumentException("");
                                }
                                out.write(buffer, 0, read);
                            }
                        } catch (Throwable e) {
                            ObjectUtils.closeFinally(out, e);
                            throw e;
                        }
                        out.close();
                    } catch (Throwable e) {
                        ObjectUtils.closeFinally(closeable, e);
                        throw e;
                    }
                    ObjectUtils.closeFinally(closeable, null);
                    // Re-check the source path after copying
                    resolveSafe((File) ((Pair) list.get(i)).getFirst(), file);
                    if (copied != expectedSize || file.length() != expectedSize) {
                        throw new IllegalArgumentException("源文件已失效或复制不完整，请重新选择；原文件保留");
                    }
                    stagedFiles.add(CoroutineLauncher.mapOf(new Pair[]{
                            new Pair("path", file2.getPath()),
                            new Pair("name", file.getName()),
                            new Pair("bytes", Long.valueOf(expectedSize))}));
                    i = idx;
                }
                cancelToken.invoke();
                return CoroutineLauncher.mapOf(new Pair[]{
                        new Pair("directory", sharedSessionDirectory.getPath()),
                        new Pair("files", stagedFiles)});
            } finally {
                manager.releaseSession(sharedSessionDirectory);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public final Map copyFont(File root, File rel, File sharedDirectory) throws ErrnoException, IOException {
        File src = resolveSafe(root, rel);
        if (!src.isFile() || !TextUtils2.substringAfterLast(src.getName(), '.', "").toLowerCase(Locale.ROOT).equals("ttf") || !StringUtils.endsWith(sharedDirectory.getPath(), "/h2read/reader_fonts/incoming", false)) {
            Failures.fail("");
            return null;
        }
        long fileSize = src.length();
        if (fileSize <= 0) {
            Failures.fail("字体文件为空");
            return null;
        }
        if (fileSize <= 20971520) {
            FontSource fontSource = new FontSource(this, root, src, fileSize);
            CoroutineDispatcher dispatcher = Dispatchers.getIO();
            return FontUtils.importFont(sharedDirectory, src.getName(), fileSize, new LoaderTask(fontSource, this, src, 0), fontSource, new SourceFactory2(8, this));
        }
        Failures.fail("字体超过20MB上限");
        return null;
    }

    public final Map listPage(File root, File rel, int i, boolean z, boolean z2) {
        if (i < 0) {
            Failures.fail("");
            return null;
        }
        File dir = resolveSafe(root, rel);
        if (dir.isDirectory() && dir.canRead()) {
            ArrayList entries = new ArrayList(50);
            SizeCounter sizeCounter = new SizeCounter();
            ResultHolder resultHolder = new ResultHolder();
            this.walker.invoke(dir, new FileScanner(this, root, z2, z, sizeCounter, i, entries, resultHolder));
            return CoroutineLauncher.mapOf(new Pair[]{
                    new Pair("entries", entries),
                    new Pair("more", resultHolder.hasMore)});
        }
        Failures.fail("");
        return null;
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
