package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Completion handlers of a source-bridge job, by kind. Kind 1 drops the finished job from the
 * handler's running tasks, only if that id still maps to this job. Kind 2 answers a job that ended
 * by cancellation before it could answer itself (for example cancelled before it started); the
 * shared finished flag makes sure the call is answered once.
 */
public final class StorageQuota implements Function1 {
    public final Object first;
    public final Object second;
    public final Object third;
    public final int kind;

    public StorageQuota(Object first, Object second, Object third, int kind) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object cause) {
        switch (this.kind) {
            case 1:
                ((SourceChannelHandler) this.first).tasks.remove(this.second, this.third);
                return Unit.INSTANCE;
            default:
                MethodChannel.Result result = (MethodChannel.Result) this.first;
                AtomicBoolean finished = (AtomicBoolean) this.second;
                if (cause != null && finished.compareAndSet(false, true)) {
                    result.error("cancelled", "已取消", null);
                }
                return Unit.INSTANCE;
        }
    }

    /**
     * Kind 0 (first: the download's coroutine context, second: a Ref.LongRef of the bytes the
     * offline copies hold, third: a Context): reserves room for bytes more before they are
     * written. The copies may hold at most 512 MiB, and 128 MiB of the disk stay free.
     */
    public final void reserve(long bytes) {
        kotlinx.coroutines.JobKt.ensureActive((kotlin.coroutines.CoroutineContext) this.first);
        kotlin.jvm.internal.Ref.LongRef used = (kotlin.jvm.internal.Ref.LongRef) this.second;
        // The copies live under the no-backup files directory, so its file system's free space counts.
        java.io.File root = ((android.content.Context) this.third).getNoBackupFilesDir();
        if (used.element > 536870912L - bytes || new android.os.StatFs(root.getPath()).getAvailableBytes() < bytes + 134217728L) {
            ErrorReporter.report("短剧空间不足，请先管理缓存与回收站");
        }
        used.element += bytes;
    }
}
