package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Extracts a CBR/RAR comic archive into a new output directory with ComicImporter, under the
 * call's budgets. Progress goes to Dart as "progress" {token, completed, total}; the pages, or the
 * failure, are reported on the main thread through DispatchRunnable kinds 5 and 6.
 */
public final class ExtractTask implements Runnable {
    public final File archive;
    public final File outputDir;
    public final File recycleBin;
    public final long maxTotal;
    public final long maxFile;
    public final long reserve;
    public final ComicImportStorage owner;
    public final AtomicBoolean cancelled;
    public final String token;
    public final MethodChannel.Result result;

    public ExtractTask(File archive, File outputDir, File recycleBin, long maxTotal, long maxFile, long reserve,
            ComicImportStorage owner, AtomicBoolean cancelled, String token, MethodChannel.Result result) {
        this.archive = archive;
        this.outputDir = outputDir;
        this.recycleBin = recycleBin;
        this.maxTotal = maxTotal;
        this.maxFile = maxFile;
        this.reserve = reserve;
        this.owner = owner;
        this.cancelled = cancelled;
        this.token = token;
        this.result = result;
    }

    @Override
    public final void run() {
        ComicImportStorage owner = this.owner;
        try {
            Function0 cancelCheck = () -> {
                if (this.cancelled.get()) {
                    throw new CancellationException("已取消导入漫画");
                }
                return Unit.INSTANCE;
            };
            Function2 progress = (completed, total) -> {
                owner.mainHandler.post(() -> owner.archiveStore.invokeMethod("progress", CoroutineLauncher.mapOf(
                        new Pair("token", this.token), new Pair("completed", completed), new Pair("total", total))));
                return Unit.INSTANCE;
            };
            Function1 isImage = page -> Boolean.valueOf(hasImageHeader((File) page));
            // The output directory does not exist yet; the free-space reserve is measured on its
            // parent, the volume it will be on.
            ArchiveContext limits = new ArchiveContext(this.outputDir.getParentFile(), this.maxFile, this.maxTotal, this.reserve, cancelCheck);
            Extraction extraction = ComicImporter.importArchive(this.archive, this.outputDir, this.recycleBin, cancelCheck, progress, limits, isImage);
            owner.mainHandler.post(new DispatchRunnable(owner, extraction, this.result, 5));
        } catch (Exception e) {
            owner.mainHandler.post(new DispatchRunnable(owner, e, this.result, 6));
        }
    }

    /**
     * A page is kept only if its first bytes are those of a JPEG, PNG, GIF, WebP or BMP image, the
     * formats whose extensions ComicImporter takes.
     */
    public static boolean hasImageHeader(File page) {
        byte[] head = new byte[12];
        int n = 0;
        try (FileInputStream in = new FileInputStream(page)) {
            while (n < head.length) {
                int k = in.read(head, n, head.length - n);
                if (k < 0) {
                    break;
                }
                n += k;
            }
        } catch (Exception e) {
            return false;
        }
        if (n >= 3 && (head[0] & 255) == 0xFF && (head[1] & 255) == 0xD8 && (head[2] & 255) == 0xFF) {
            return true;
        }
        if (n >= 8 && (head[0] & 255) == 0x89 && head[1] == 'P' && head[2] == 'N' && head[3] == 'G') {
            return true;
        }
        if (n >= 6 && head[0] == 'G' && head[1] == 'I' && head[2] == 'F' && head[3] == '8') {
            return true;
        }
        if (n >= 12 && head[0] == 'R' && head[1] == 'I' && head[2] == 'F' && head[3] == 'F'
                && head[8] == 'W' && head[9] == 'E' && head[10] == 'B' && head[11] == 'P') {
            return true;
        }
        return n >= 2 && head[0] == 'B' && head[1] == 'M';
    }
}
