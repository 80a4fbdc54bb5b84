package unnamed;

import io.flutter.plugin.common.MethodChannel;

import java.io.File;

import kotlin.Pair;
import kotlin.jvm.internal.Ref;

/**
 * Reports a picked document copied into its pick_ session, on the UI thread: its path, its cleaned
 * name and the bytes copied. Only the pick still pending, and not cancelled, gets the answer.
 */
public final class ImportReadyTask implements Runnable {
    public final PickerState owner;
    public final MethodChannel.Result callback;
    public final File file;
    public final Ref.ObjectRef name;
    public final long copied;

    public ImportReadyTask(PickerState owner, MethodChannel.Result callback, File file, Ref.ObjectRef name, long copied) {
        this.owner = owner;
        this.callback = callback;
        this.file = file;
        this.name = name;
        this.copied = copied;
    }

    @Override
    public final void run() {
        if (this.owner.pending == this.callback && !this.owner.cancelled.get()) {
            this.owner.pending = null;
            this.callback.success(CoroutineLauncher.mapOf(
                    new Pair("path", this.file.getPath()),
                    new Pair("name", (String) this.name.element),
                    new Pair("bytes", Long.valueOf(this.copied))));
        }
    }
}
