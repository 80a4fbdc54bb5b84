/*
 * Keeps local import sessions as directories under baseDir/local_import, each named pick_ or
 * session_ followed by a UUID. A process-wide set of paths marks the sessions in use:
 * createSessionDir and acquireSession add to it, and releaseSession removes a path and touches its
 * directory. recycleSession and cleanupStaleSessions move inactive sessions into
 * baseDir/.Trash/local_import instead of deleting them. Operations that change or list sessions
 * lock importSessionDirs, and paths are rejected when importRule returns true for them or any
 * ancestor, or when they differ from their canonical form.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;

/**
 * 本地导入缓存会话管理器，负责会话目录创建、同步回收、失效清理与会话列表。
 */
public final class ImportSessionManager {
    /**
     * Static, so all managers share one active set and one lock. Entries are File.getPath strings
     * compared exactly, so the same directory written two ways counts as two entries.
     */
    public static final LinkedHashSet<String> importSessionDirs = new LinkedHashSet();
    public final Function1 importRule;
    public final File baseDir;

    public ImportSessionManager(File baseDir, Function1 importRule) {
        try {
            this.importRule = importRule;
            // The canonical form is stored, but importRule is asked about the path exactly as
            // passed in.
            this.baseDir = baseDir.getCanonicalFile();
            if (((Boolean) importRule.invoke(baseDir)).booleanValue()) {
                Failures.fail("导入拒绝符号链接根");
                throw null;
            }
        } catch (Throwable thrown) {
            // sneakyThrow rethrows the IOException from getCanonicalFile, or anything else,
            // without wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    public final File createSessionDir(String name) {
        LinkedHashSet linkedHashSet = importSessionDirs;
        synchronized (linkedHashSet) {
            // Only the exact prefixes pick_ and session_ are accepted. The appended UUID text is
            // hex digits and hyphens, so a name like session_ plus a UUID matches the pattern in
            // checkInWorkspace.
            if (!name.equals("pick_") && !name.equals("session_")) {
                throw new IllegalArgumentException("Failed requirement.".toString());
            }
            File file = new File(getImportDir(), name + UUID.randomUUID());
            // mkdir fails if the directory already exists or its parent is missing, and in that
            // case nothing is recorded.
            if (file.mkdir()) {
                linkedHashSet.add(file.getPath());


                return file;
                
            } else {
                throw new IllegalArgumentException("无法创建导入会话");
            }
        }
    }

    public final void recycleSession(File file) {
        LinkedHashSet linkedHashSet = importSessionDirs;
        synchronized (linkedHashSet) {
            checkInWorkspace(file);
            // Active sessions are refused; releaseSession has to remove the path first.
            if (linkedHashSet.contains(file.getPath())) {
                throw new IllegalArgumentException("活跃导入会话不能回收");
            }
            File file2 = this.baseDir;
            File file5 = new File(file2, ".Trash");
            checkPathAllowed(file5);
            // The trash root and its local_import folder are created on demand, and each is
            // checked with checkPathAllowed before use.
            if (file5.isDirectory() || file5.mkdir()) {
                File file4 = new File(file5, "local_import");
                checkPathAllowed(file4);
                if (!file4.isDirectory() && !file4.mkdir()) {
                    throw new IllegalArgumentException("无法创建导入回收区");
                }
                // The random prefix keeps repeated recycles of the same name from colliding.
                // renameTo returns false rather than throwing when the move fails.
                if (!file.renameTo(new File(file4, UUID.randomUUID() + "_" + file.getName()))) {
                    throw new IllegalArgumentException("无法回收导入缓存；仍占用空间");
                }


                return;
                
            } else {
                throw new IllegalArgumentException("无法创建导入回收区");
            }
        }
    }

    public final void releaseSession(File file) {
        synchronized (importSessionDirs) {
            checkInWorkspace(file);
            importSessionDirs.remove(file.getPath());
            // Touching the directory restarts its one-day age, so cleanupStaleSessions will not
            // recycle a just-released session for another day.
            file.setLastModified(System.currentTimeMillis());
        }
    }

    // Marks the session directory holding the given source file as active.
    public final void acquireSession(File file) {
        synchronized (importSessionDirs) {
            // The session is the source file's parent, so the file must sit directly inside a
            // session directory; a path with no parent is rejected.
            File parentFile = file.getParentFile();
            if (parentFile == null) {
                
                throw new IllegalArgumentException("导入源路径异常");
            }
            checkInWorkspace(parentFile);

            // The file itself is checked as well as its directory.
            checkPathAllowed(file);
            importSessionDirs.add(parentFile.getPath());
            parentFile.setLastModified(System.currentTimeMillis());
        }
    }

    // Recycles inactive sessions whose directory and files are all older than one day.
    public static void cleanupStaleSessions(ImportSessionManager importSessionManager) {
        long currentTimeMillis = System.currentTimeMillis();
        LinkedHashSet linkedHashSet = importSessionDirs;
        synchronized (linkedHashSet) {

            // 24*60*60*1000 is 86,400,000 ms, which is small enough for int arithmetic before it
            // is widened to long.
            long cutoff = currentTimeMillis - 24*60*60*1000;
            File[] listFiles = importSessionManager.getImportDir().listFiles();
            if (listFiles != null) {
                nextDir:
                for(File sessionDir : listFiles) {
                    try {
                        // Entries that fail the workspace check, such as stray files or other
                        // names, are skipped and do not stop the sweep.
                        importSessionManager.checkInWorkspace(sessionDir);
                    } catch (IllegalArgumentException unused) {
                        continue;
                    }
                    // Active sessions and directories touched within the last day are kept.
                    if (linkedHashSet.contains(sessionDir.getPath()) || sessionDir.lastModified() >= cutoff) {
                        continue;
                    }
                    File[] files = sessionDir.listFiles();
                    // If listFiles returns null the directory is left alone; an empty directory
                    // passes the loop and is recycled.
                    if (files != null) {
                        for(final File file : files) {
                            // A single flagged entry, a non-file entry such as a subdirectory, or
                            // a file modified within the day keeps the whole session.
                            if (((Boolean) importSessionManager.importRule.invoke(file)).booleanValue() || !file.isFile() || file.lastModified() >= cutoff) {
                                continue nextDir;
                            }
                        } 
                        // recycleSession repeats the workspace and active checks while holding the
                        // same lock, which Java monitors allow because they are reentrant.
                        importSessionManager.recycleSession(sessionDir);
                    }
                }
            }
        }
    }

    /**
     * Re-checks baseDir and its local_import child on every call and creates the child when it is
     * missing.
     */
    public final File getImportDir() {
        File file;
        File file2 = this.baseDir;
        file2.getClass();
        checkPathAllowed(file2);
        File file4 = new File(file2, "local_import");
        checkPathAllowed(file4);
        if (file4.isDirectory() || file4.mkdir()) {
            file = file4;
        } else {
            Failures.fail("无法创建导入缓存");
            file = null;
        }
        return file;
    }

    public final void checkPathAllowed(File file) {
        try {
            // Walks from the absolute path up to the filesystem root and asks importRule about
            // each level, so a flagged directory anywhere above rejects the path.
            for(File file2 = file.getAbsoluteFile(); file2 != null; file2 = file2.getParentFile()) {
                if (((Boolean) this.importRule.invoke(file2)).booleanValue()) {
                    throw new IllegalArgumentException("导入拒绝符号链接");
                }
            }
            // An absolute path that differs from its canonical form, for example one with ..
            // segments, is rejected.
            if (ObjectUtils.pathEquals(file.getAbsoluteFile(), file.getCanonicalFile())) {
                return;
            }
            throw new IllegalArgumentException("导入路径越界");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public final void checkInWorkspace(File file) {
        File importDir = getImportDir();
        // A session must be a direct child of the import directory, be named pick_ or session_
        // followed by letters, digits, underscores or hyphens, pass checkPathAllowed and exist as
        // a directory.
        if (ObjectUtils.pathEquals(file.getAbsoluteFile().getParentFile(), importDir.getAbsoluteFile())) {
            Pattern compile = Pattern.compile("(?:pick_|session_)[A-Za-z0-9_-]+");
            compile.getClass();
            String name = file.getName();
            name.getClass();
            if (compile.matcher(name).matches()) {
                checkPathAllowed(file);
                if (file.isDirectory()) {
                    return;
                }
                // A correctly placed and named entry that is not an existing directory gets its
                // own message, separate from out-of-workspace paths.
                throw new IllegalArgumentException("导入会话已失效，源副本保留");
            }
        }
        throw new IllegalArgumentException("导入工作区越界");
    }

    public final ArrayList listSessions() {
        ArrayList arrayList;
        synchronized (importSessionDirs) {
            File[] listFiles = getImportDir().listFiles();
            if (listFiles == null) {
                // A missing or unreadable directory yields an empty list instead of an error.
                listFiles = new File[0];
            }
            arrayList = new ArrayList();
            for(File dir : listFiles) {
                String str;
                try {
                    checkInWorkspace(dir);
                } catch (IllegalArgumentException unused) {
                    continue;
                }
                File file = new File(dir, "batch.json");
                String name = dir.getName();
                name.getClass();
                // Lists only directories whose names start with session_ and that hold a
                // batch.json regular file not flagged by importRule; pick_ directories are always
                // left out.
                str = (StringUtils.startsWith(name, "session_", false) && !((Boolean) this.importRule.invoke(file)).booleanValue() && file.isFile()) ? dir.getPath() : null;
                if (str != null) {
                    arrayList.add(str);
                }
            } 
        }
        return arrayList;

    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
