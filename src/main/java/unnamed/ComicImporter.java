/*
 * Imports a RAR or CBR comic archive into a new output directory as numbered page images.
 * importArchive first checks the file itself, then its signature through isRarSignature, then the
 * RAR headers: encryption, damage, volume flags, entry count, paths through sanitizePath, links,
 * and dictionary and size limits. Only then does it create the directory and extract. Every
 * non-directory entry is extracted: pages go to files and other entries to a discarding stream,
 * and the byte counter in limits is compared with each declared size. Pages that pass onEachFile
 * are renumbered and checksummed, while rejected pages, and on failure the whole directory, are
 * moved to the recycle bin by moveToTrash.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CancellationException;
import java.util.zip.CRC32;

import com.github.junrar.Archive;
import com.github.junrar.rarfile.EndArcHeader;
import com.github.junrar.rarfile.FileHeader;
import com.github.junrar.rarfile.HostSystem;
import com.github.junrar.rarfile.MainHeader;
import com.google.common.io.ByteStreams;
import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;

public abstract class ComicImporter {
    /**
     * Lower-case extensions that sanitizePath accepts as pages; callers lower-case an extension
     * before looking it up.
     */
    public static final Set<String> imageExtensions =
            SetsKt.setOf(new String[] {"jpg", "jpeg", "png", "webp", "gif", "bmp"});

    /**
     * Returns the kept pages in reading order plus the byte counter's final value. context is
     * invoked before each major step and inside each loop, and whatever it throws goes through the
     * failure handling below. progress receives the count of pages written so far and the page
     * total. onEachFile decides for each extracted page file whether it is kept.
     */
    public static Extraction importArchive(File archive, File output, File recycleBin,
                                           Function0 context, Function2 progress,
                                           ArchiveContext limits, Function1 onEachFile) {
        // Any throwable, including the DataException built in the inner catch, is rethrown through
        // sneakyThrow so that the method declares no checked exceptions.
        try {
            context.invoke();
            // 输出目录必须是新目录
            if (output.exists()) {
                throw new DataException("解压目录必须是新目录", null);
            }
            if (!archive.isFile() || archive.length() == 0) {
                throw new DataException("漫画压缩包为空或不是普通文件", null);
            }
            // The limit is 2^31 bytes, so a file of exactly 2 GiB is still accepted.
            if (archive.length() > 2147483648L) {
                throw new DataException("漫画压缩包超过2GB，请拆分后导入", null);
            }
            // 仅接受CBR, RAR
            if (!SetsKt.setOf(new String[]{"rar", "cbr"}).contains(FilesKt.getExtension(archive).toLowerCase(Locale.ROOT))) {
                throw new DataException("请选择CBR或RAR漫画压缩包", null);
            }

            // 失败时仅当输出目录已由本次导入创建才移入回收站
            boolean outputCreated = false;
            try {
                // 签名
                byte[] signature;
                try (FileInputStream in = new FileInputStream(archive)) {
                    byte[] buf = new byte[8];
                    int n = 0;
                    // read may return fewer bytes than asked, so it is repeated until 8 bytes are
                    // read or the stream ends; a shorter file yields a shorter array, and
                    // isRarSignature rejects it.
                    while (n < 8) {
                        int k = in.read(buf, n, 8 - n);
                        if (k < 0) break;
                        n += k;
                    }
                    signature = Arrays.copyOf(buf, n);
                }
                if (!isRarSignature(signature)) {
                    throw new DataException("漫画压缩包格式与扩展名不符，CBR/RAR必须为RAR", null);
                }

                try (Archive rar = new Archive(archive)) {
                    Collection allHeaders = rar.getHeaders();
                    context.invoke();
                    // 加密
                    if (rar.isEncrypted() || rar.getFileHeaders().stream().anyMatch(new FormatComparator(1))) {
                        throw new DataException("暂不支持加密漫画压缩包，请先移除密码后导入", null);
                    }
                    // 头部损坏
                    if (allHeaders.stream().anyMatch(new FormatComparator(2))) {
                        throw new DataException("RAR压缩包头已损坏", null);
                    }
                    List<FileHeader> fileHeaders = rar.getFileHeaders();
                    // This caps the header count before the per-entry loops below run over it.
                    if (fileHeaders.size() > 10000) {
                        throw new DataException("压缩包文件数超过10000，请拆分后导入", null);
                    }
                    // 多卷
                    MainHeader first = rar.getMainHeader();
                    // A set first bit on the main header, on the end-of-archive header, or on any
                    // file header, or a split-after file, is treated as a multi-volume archive;
                    // the later scans run only while nothing has been found yet.
                    boolean multiVolume = first != null && (first.getFlags() & 1) != 0;
                    if (!multiVolume) {
                        List<EndArcHeader> rarHeaders = new ArrayList<>();
                        for (Object header : allHeaders) {
                            if (header instanceof EndArcHeader) {
                                rarHeaders.add((EndArcHeader) header);
                            }
                        }
                        for (EndArcHeader h : rarHeaders) {
                            if ((h.getFlags() & 1L) != 0L) {
                                multiVolume = true;
                                break;
                            }
                        }
                        if (!multiVolume) {
                            for (FileHeader h : fileHeaders) {
                                if ((h.getFlags() & 1) != 0 || h.isSplitAfter()) {
                                    multiVolume = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (multiVolume) {
                        throw new DataException("暂不支持多卷RAR，请合并为单个压缩包后导入", null);
                    }

                    // 逐项校验: 路径, 文件名总长, 链接, 加密, 字典与解压大小
                    long nameBytes = 0;
                    long totalUnpacked = 0;
                    for (FileHeader fh : fileHeaders) {
                        context.invoke();
                        // The return value is ignored here, because the call is only meant to
                        // throw for unsafe paths; a single bad entry of any kind, including a
                        // directory or a non-image file, rejects the whole archive.
                        sanitizePath(fh.getFileName());
                        // Names are counted in UTF-8 bytes, so a 3-byte character costs 3 against
                        // the 4 MiB budget.
                        nameBytes += fh.getFileName().getBytes(Charsets.UTF_8).length;
                        if (nameBytes > 4194304L) {
                            throw new DataException("RAR文件名超过手表内存预算，请缩短路径后重新打包", null);
                        }
                        // A Unix mode whose type bits are 0xA000 marks a symbolic link.
                        if (fh.getHostOS() == HostSystem.unix && (fh.getFileAttr() & 0xF000) == 0xA000) {
                            throw new DataException("漫画压缩包含链接，拒绝导入", null);
                        }
                        short flags = fh.getFlags();
                        if ((flags & 4) != 0) {
                            throw new DataException("暂不支持加密漫画压缩包，请先移除密码后导入", null);
                        }
                        // 目录项
                        if ((flags & 0xe0) == 0xe0) {
                            continue;
                        }
                        // The dictionary size is 64 KiB shifted left by the 3-bit field; for
                        // example, flags 0x60 give 0x10000 << 3 = 524288 bytes.
                        if ((0x10000L << ((flags & 0xe0) >> 5)) > 33554432L) {
                            throw new DataException("RAR字典超过手表内存限制（32MB），请使用较小字典重新打包", null);
                        }
                        long uncompressed = fh.getFullUnpackSize();
                        if (uncompressed < 0 || uncompressed > limits.maxEntrySize) {
                            throw new DataException("压缩包单个文件超过32MB，请缩小图片后导入", null);
                        }
                        // The remaining budget is compared instead of adding to totalUnpacked, so
                        // the check cannot overflow a long.
                        if (uncompressed > limits.maxTotalSize - totalUnpacked) {
                            throw new DataException("压缩包解压后超过2GB，请拆分后导入", null);
                        }
                        totalUnpacked += uncompressed;
                    }

                    // 收集目标页(非目录且为图片扩展名)
                    List<FileHeader> candidates = new ArrayList<>();
                    for (FileHeader h : fileHeaders) {
                        // A page is any non-directory entry whose path sanitizePath returns,
                        // meaning a visible image outside hidden or __MACOSX folders.
                        if ((h.getFlags() & 0xe0) != 0xe0 && sanitizePath(h.getFileName()) != null) {
                            candidates.add(h);
                        }
                    }
                    SortKeySelector sortKeys = new SortKeySelector(2);
                    List<FileHeader> pages = CollectionsKt.sortedWith(candidates, ComparisonsKt.compareBy(sortKeys));
                    if (pages.size() > 5000) {
                        throw new DataException("漫画超过5000页，请拆分后导入", null);
                    }
                    // 预分配落盘路径: 第i页 -> %05d.小写扩展名
                    List<Pair<FileHeader, File>> targets = new ArrayList<>(pages.size());
                    // Temporary names follow the sorted position, so the fourth page in sort order
                    // from "a/Page.JPG" becomes 00003.jpg.
                    for (int i = 0; i < pages.size(); i++) {
                        String name = pages.get(i).getFileName();
                        String extension = TextUtils2.substringAfterLast(name, '.', name).toLowerCase(Locale.ROOT);
                        targets.add(new Pair(pages.get(i),
                                new File(output, String.format(Locale.ROOT, "%05d.%s", i, extension))));
                    }
                    Map<FileHeader, File> pageFiles = MapsKt.toMap(targets);
                    // The directory is created only after every header check has passed, so a
                    // rejected archive leaves nothing on disk.
                    if (!output.mkdirs()) {
                        throw new DataException("无法创建漫画缓存，请检查存储空间", null);
                    }
                    outputCreated = true;

                    // 非页面文件解压到空输出流, 仅用于校验实际大小
                    int completedCount = 0;
                    for (FileHeader it : fileHeaders) {
                        context.invoke();
                        short flags = it.getFlags();
                        long expected = it.getFullUnpackSize();
                        if ((flags & 0xE0) == 0xE0) {
                            continue;
                        }
                        File target = pageFiles.get(it);
                        OutputStream out = ByteStreams.nullOutputStream();
                        // The counter reading before extraction lets its growth for this entry be
                        // compared with the declared unpacked size.
                        long before = limits.bytesWritten;
                        if (target != null) {
                            out = new FileOutputStream(target);
                        }
                        // try-with-resources closes the page file even when extractFile throws.
                        try (OutputStream sink = out) {
                            rar.extractFile(it, limits.track(sink, expected));
                        }
                        if (limits.bytesWritten - before != expected) {
                            throw new DataException("RAR实际解压大小与声明不符", null);
                        }
                        // Progress counts only page entries, so the calls run from (1, total) up
                        // to (total, total) no matter how many other files are interleaved.
                        if (target != null) {
                            completedCount++;
                            progress.invoke(completedCount, pages.size());
                        }
                    }

                    // 收集本地页面图, 过滤并按顺序重新编号
                    ArrayList<PageEntry> pageList = new ArrayList<>();
                    for (FileHeader header : pages) {
                        context.invoke();
                        File extracted = (File) MapsKt.getValue(pageFiles, header);
                        if (!(Boolean) onEachFile.invoke(extracted)) {
                            // Rejected pages leave a gap in the numbering, which is closed by
                            // renaming the following kept pages.
                            moveToTrash(extracted, recycleBin);
                            continue;
                        }
                        // The new index is the number of pages kept so far, which is never more
                        // than this page's sorted index. The slot being moved into therefore
                        // belonged to an earlier page that has already been renamed or trashed;
                        // for example, with page 1 rejected, 00002.png becomes 00001.png.
                        File target = new File(output, String.format(Locale.ROOT, "%05d.%s",
                                pageList.size(), FilesKt.getExtension(extracted)));
                        if (!extracted.equals(target) && !extracted.renameTo(target)) {
                            throw new DataException("无法保存漫画页面，请检查存储空间", null);
                        }
                        // The CRC is computed from the renamed file on disk, in 64 KiB reads, with
                        // context invoked between reads.
                        CRC32 crc = new CRC32();
                        try (FileInputStream in = new FileInputStream(target)) {
                            byte[] buf = new byte[65536];
                            while (true) {
                                context.invoke();
                                int read = in.read(buf);
                                if (read < 0) break;
                                crc.update(buf, 0, read);
                            }
                        }
                        // Each entry records the final file name, its size, its CRC-32, and the
                        // normalized path inside the archive.
                        pageList.add(new PageEntry(target.getName(), target.length(), crc.getValue(),
                                sanitizePath(header.getFileName())));
                    }
                    if (pageList.isEmpty()) {
                        throw new DataException("压缩包中没有可显示的图片（支持JPG、PNG、WebP、GIF、BMP）", null);
                    }
                    context.invoke();
                    // This counter also includes bytes from non-page entries and rejected pages,
                    // plus any value it already held when the call began.
                    long totalSize = limits.bytesWritten;

                    return new Extraction(pageList, totalSize);
                }
            } catch (Throwable throwable) {
                if (outputCreated) {
                    moveToTrash(output, recycleBin);
                }
                // 最多检查异常链上的20个异常
                List<?> causes = SequencesKt.toList(SequencesKt.take(SequencesKt.generateSequence(throwable, new ValueMapper2(3)), 20));
                for (Object cause : causes) {
                    if (cause instanceof CancellationException) {
                        // Cancellation anywhere in the first 20 causes is rethrown unchanged,
                        // ahead of any DataException, so that it is not turned into an import
                        // error.
                        throw (CancellationException) cause;
                    }
                }
                for (Object cause : causes) {
                    if (cause instanceof DataException) {
                        throw (DataException) cause;
                    }
                }
                // Messages from the collected causes are joined with spaces and lower-cased, so
                // that the keyword tests below match regardless of case.
                String errorMessage = CollectionsKt.joinToString(causes, " ", "", "", -1, "...", new ValueMapper2(4))
                        .toLowerCase(Locale.ROOT);
                boolean outOfMemory = false;
                for (Object cause : causes) {
                    if (cause instanceof OutOfMemoryError) {
                        outOfMemory = true;
                        break;
                    }
                }

                // Out-of-memory wins first, then the keywords are tested in order and the first
                // match picks the message. For example, "Unsupported volume format" matches
                // "volume" before "unsupported", giving the multi-volume message; if nothing
                // matches, the generic corruption message is used, with the original throwable
                // kept as the cause.
                throw new DataException(outOfMemory ? "手表可用内存不足，请关闭其他应用或拆分漫画后重试"
                        : errorMessage.contains("password") || errorMessage.contains("encrypted") || errorMessage.contains("decipher") ? "暂不支持加密漫画压缩包，请先移除密码后导入"
                        : errorMessage.contains("dictionary") ? "RAR字典超过手表内存限制（32MB），请使用较小字典重新打包"
                        : errorMessage.contains("volume") ? "暂不支持多卷RAR，请合并为单个压缩包后导入"
                        : errorMessage.contains("unsupported") ? "压缩包使用了暂不支持的压缩方式，请重新打包为ZIP或标准RAR"
                        : errorMessage.contains("no space") || errorMessage.contains("enospc") ? "存储空间不足，无法导入漫画，原文件保留"
                        : "漫画压缩包CRC校验失败、已损坏或无法读取，请检查文件后重试", throwable);
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    /** 规范化归档内路径. 不安全的路径抛出异常; 隐藏文件、macOS元数据、目录及非图片文件返回 null. */
    public static String sanitizePath(String name) throws DataException {
        // Backslashes are turned into slashes first, so Windows-style names are checked and
        // returned in the same form; for example, "ch1\01.JPG" becomes "ch1/01.JPG".
        String normalized = name.replace('\\', '/');
        List<String> parts = TextUtils2.split(normalized, new char[]{'/'}, 6);
        // 绝对路径, 空字符, 上级目录或盘符
        boolean unsafe = normalized.startsWith("/") || normalized.indexOf('\0') >= 0;
        if (!unsafe) {
            for (String p : parts) {
                if (p.equals("..") || p.indexOf(':') >= 0) {
                    unsafe = true;
                    break;
                }
            }
        }
        if (unsafe) {
            throw new DataException("压缩包含有不安全的文件路径，请重新打包后导入", null);
        }
        for (String p : parts) {
            // Any dot-prefixed component hides the whole entry, so "__MACOSX/._p.jpg" and
            // "ch/.cache/p.jpg" both return null without throwing.
            if (p.startsWith(".") || p.equalsIgnoreCase("__MACOSX")) {
                return null;
            }
        }
        // A trailing slash marks a directory name, which never counts as a page.
        if (!normalized.endsWith("/")) {
            String extension = TextUtils2.substringAfterLast(normalized, '.', normalized).toLowerCase(Locale.ROOT);
            if (imageExtensions.contains(extension)) {
                return normalized;
            }
        }
        return null;
    }

    public static boolean isRarSignature(byte[] signature) {
        // Rar!\x1A\x07 后接 \x00 (RAR4) 或 \x01\x00 (RAR5)
        byte[] prefix = new byte[]{'R', 'a', 'r', '!', 0x1A, 0x07};
        // At least 7 bytes are needed: the six-byte prefix and one version byte.
        if (signature.length < prefix.length + 1) return false;
        for (int i = 0; i < prefix.length; i++) {
            if (signature[i] != prefix[i]) return false;
        }
        byte v = signature[prefix.length];
        // With 0x00 after the prefix, 7 bytes are enough; with 0x01, an eighth byte equal to 0x00
        // is also required.
        return v == 0x00
                || signature.length >= prefix.length + 2 && v == 0x01 && signature[prefix.length + 1] == 0x00;
    }

    /** 将文件以随机名移入回收站目录; 文件不存在时不做任何事. */
    public static void moveToTrash(File file, File cm) throws DataException {
        if (!file.exists()) return;
        // mkdirs returns false when the directory already exists, so isDirectory accepts an
        // existing bin.
        if (cm.mkdirs() || cm.isDirectory()) {
            // A random UUID name keeps repeated trashings of files with the same name from
            // colliding inside the bin.
            if (file.renameTo(new File(cm, UUID.randomUUID().toString()))) {
                return;
            }
        }
        throw new DataException("无法将漫画临时文件移至回收站，原文件保留", null);
    }

    // 不声明地重新抛出受检异常
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to a type parameter is erased, so the throwable is thrown as is and
        // the declared RuntimeException return value is never produced.
        throw (T) thrown;
    }
}
