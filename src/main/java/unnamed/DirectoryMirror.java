package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * Copies an export into a directory of shared storage: the directory is resolved by the checked
 * function, an existing name is never overwritten, and the cancel check runs between chunks. A
 * failed copy leaves no file behind. The kind is not stored: 0 is the only one built.
 */
public final class DirectoryMirror {
    public final Function2 checked;
    public final Function0 checkCancelled;

    public DirectoryMirror(int kind, Function2 checked, Function0 checkCancelled) {
        this.checked = checked;
        this.checkCancelled = checkCancelled;
    }

    public final File mirror(File root, File directory, String name, File source) {
        File target = new File((File) this.checked.invoke(root, directory), name);
        try {
            if (name.isEmpty() || name.contains("/") || !target.createNewFile()) {
                throw new IllegalArgumentException("导出目录已有同名文件");
            }
        } catch (java.io.IOException e) {
            throw ObjectUtils.<RuntimeException>sneaky(e);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            int n;
            while ((n = in.read(buffer)) != -1) {
                this.checkCancelled.invoke();
                out.write(buffer, 0, n);
            }
            this.checkCancelled.invoke();
        } catch (Exception e) {
            target.delete();
            throw ObjectUtils.<RuntimeException>sneaky(e);
        }
        return target;
    }
}
