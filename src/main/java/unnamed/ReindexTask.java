package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileOutputStream;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;

/**
 * Replaces a manually imported comic's meta.json with new chapters, only if the file still holds
 * what the caller read ("expected"), so a stale edit cannot overwrite a newer index. The new
 * content is written to a temporary file, synced and renamed over meta.json. The answer is sent on
 * the main thread.
 */
public final class ReindexTask implements Runnable {
    public final ComicImportStorage owner;
    public final File metaFile;
    public final String expected;
    public final String content;
    public final MethodChannel.Result result;

    public ReindexTask(ComicImportStorage owner, File metaFile, String expected, String content, MethodChannel.Result result) {
        this.owner = owner;
        this.metaFile = metaFile;
        this.expected = expected;
        this.content = content;
        this.result = result;
    }

    @Override
    public final void run() {
        File metaFile = this.metaFile;
        try {
            if (!metaFile.isFile() || !FilesKt.readText(metaFile, Charsets.UTF_8).equals(this.expected)) {
                throw new IllegalArgumentException("漫画目录已改变，请重新读取后再分章");
            }
            File temp = new File(metaFile.getParentFile(), "meta.json.tmp");
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(this.content.getBytes(Charsets.UTF_8));
                output.getFD().sync();
            }
            if (!temp.renameTo(metaFile)) {
                temp.delete();
                throw new IllegalStateException("漫画目录写入失败");
            }
            this.owner.mainHandler.post(() -> this.result.success(null));
        } catch (Exception e) {
            String message = e instanceof IllegalArgumentException ? e.getMessage() : "仅手动导入漫画可重新分章，或目录不可用";
            this.owner.mainHandler.post(() -> this.result.error("index", message, null));
        }
    }
}
