package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlinx.coroutines.Job;

/**
 * Completion handlers of a source bridge call (NativeCallDispatcher kind 5). Kind 1 drops the
 * finished call from the handler's tasks (only if the task id still maps to this job). Kind 2
 * answers a call that ended without an outcome of its own, such as one cancelled before it ran,
 * with "cancelled".
 */
public final class StorageQuota implements Function1<Throwable, Unit> {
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
    public Unit invoke(Throwable cause) {
        switch (kind) {
            case 1: {
                ConcurrentHashMap tasks = ((SourceChannelHandler) first).tasks;
                tasks.remove((String) second, (Job) third);
                break;
            }
            case 2: {
                MethodChannel.Result result = (MethodChannel.Result) first;
                RequestDispatcher.deliver((AtomicBoolean) second, (SourceChannelHandler) third, () -> {
                    RequestDispatcherKt.cancelled(result);
                    return Unit.INSTANCE;
                });
                break;
            }
        }
        return Unit.INSTANCE;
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
            Failures.fail("短剧空间不足，请先管理缓存与回收站");
        }
        used.element += bytes;
    }
}
