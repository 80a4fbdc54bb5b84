package unnamed;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Checks again that a font picked from shared storage is still the file that was chosen: its path
 * passes FileImporter.resolveSafe and it still has the size first read. Run before the
 * font is opened and before and after it is copied.
 */
public final class FontSource implements Function0 {
    public final FileImporter importer;
    public final File root;
    public final File src;
    public final long size;

    public FontSource(FileImporter importer, File root, File src, long size) {
        this.importer = importer;
        this.root = root;
        this.src = src;
        this.size = size;
    }

    @Override
    public final Object invoke() {
        File file = this.importer.resolveSafe(this.root, this.src);
        if (file.length() != this.size) {
            throw new IllegalArgumentException("源文件已改变，请重新选择；原文件保留");
        }
        return Unit.INSTANCE;
    }
}
