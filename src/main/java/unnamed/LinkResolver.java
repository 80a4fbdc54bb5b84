/*
 * Walks a relative path one segment at a time, starting from the canonical form of a root, through
 * injected functions that detect links, canonicalise, create directories and check for
 * cancellation. Each segment is checked for cancellation, dot names and links before any missing
 * directory is made, so the returned File stays below the root.
 */
package unnamed;

import java.io.File;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Resolves a directory path below a shared-storage root for the directory export, one segment at a
 * time: no segment may be "." or "..", or a link, and missing directories are made.
 */
public final class LinkResolver {
    public final Function1 isLink;
    public final Function1 canonical;
    public final Function1 mkdir;
    public final Function0 checkCancelled;

    public LinkResolver(Function1 isLink, Function1 canonical, Function1 mkdir, Function0 checkCancelled) {
        this.isLink = isLink;
        this.canonical = canonical;
        this.mkdir = mkdir;
        this.checkCancelled = checkCancelled;
    }

    public final File checked(File root, File relative) {
        this.checkCancelled.invoke();
        if ((Boolean) this.isLink.invoke(root)) {
            throw new IllegalArgumentException("共享目录不允许链接");
        }
        File current = (File) this.canonical.invoke(root);
        // Empty segments from leading or doubled slashes are skipped: "/a//b".split("/") gives "",
        // "a", "", "b".
        for (String segment : relative.getPath().split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                throw new IllegalArgumentException("导出目录路径异常");
            }
            this.checkCancelled.invoke();
            current = new File(current, segment);
            if ((Boolean) this.isLink.invoke(current)) {
                throw new IllegalArgumentException("导出目录不允许链接");
            }
            // mkdir is called only for a path that is not yet a directory, and a false result from
            // it is fatal.
            if (!current.isDirectory() && !(Boolean) this.mkdir.invoke(current)) {
                throw new IllegalArgumentException("无法创建导出目录");
            }
        }
        return current;
    }
}
