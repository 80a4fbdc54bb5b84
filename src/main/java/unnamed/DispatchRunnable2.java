/*
 * Runs one of several small jobs, picked by the kind code given at construction, with its two
 * operands held in untyped fields. Each case casts first and second to the types that kind
 * expects, so a kind paired with the wrong objects fails with a ClassCastException when run. The
 * jobs forward decoder and audio events to media3 listeners, answer Flutter method calls, stop a
 * LAN transfer socket, move a finished transfer session to trash, or pass a value from a Supplier
 * to a Consumer. Any kind without its own case, such as 4, runs the video-disabled branch.
 */
package unnamed;

import android.net.Network;

import java.io.File;
import java.io.Serializable;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

import androidx.media3.common.VideoSize;
import androidx.media3.common.util.Consumer;
import androidx.media3.exoplayer.DecoderCounters;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import com.google.common.base.Supplier;
import io.flutter.plugin.common.MethodChannel;

public final class DispatchRunnable2 implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    /**
     * Kind 9 job that marks the flag as stopped and then closes the socket.
     */
    public DispatchRunnable2(AtomicBoolean stopped, LanTransferServer server, Socket socket) {
        this.kind = 9;
        this.first = stopped;
        this.second = socket;
    }

    public DispatchRunnable2(int n, Object first, Object second) {
        this.kind = n;
        this.first = first;
        this.second = second;
    }

    /**
     * The order is reversed here: the value goes into first and the callback into second, as cases
     * 7 and 8 read them.
     */
    public DispatchRunnable2(MethodChannel.Result callback, Serializable serializable, int n) {
        this.kind = n;
        this.second = callback;
        this.first = serializable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                UpdateManager manager = (UpdateManager) this.first;
                MethodChannel.Result callback = (MethodChannel.Result) this.second;
                // A cancelled update sends nothing back to Flutter.
                if (manager.cancelled) return;
                callback.error("app_update", "\u66f4\u65b0\u64cd\u4f5c\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u5b89\u88c5\u6743\u9650", null);
                return;
            }
            case 1: {
                AudioRendererEventListener listener = (AudioRendererEventListener) this.first;
                DecoderCounters counters = (DecoderCounters) this.second;
                // Entering and leaving the counters' monitor makes writes done under that lock
                // visible to this thread before the listener reads them.
                synchronized (counters) {}
                listener.onAudioDisabled(counters);
                return;
            }
            case 2: {
                ((ExportSession) this.first).finishWithSuccess(((File) this.second).getPath());
                return;
            }
            case 3: {
                AudioSink.Listener listener = (AudioSink.Listener) this.first;
                AudioSink.AudioTrackConfig config = (AudioSink.AudioTrackConfig) this.second;
                listener.onAudioTrackReleased(config);
                return;
            }
            case 7: {
                ((MethodChannel.Result) this.second).success(this.first);
                return;
            }
            case 8: {
                MethodChannel.Result callback = (MethodChannel.Result) this.second;
                Exception error = (Exception) this.first;
                callback.error("session",
                        error instanceof IllegalArgumentException ? error.getMessage()
                        : "\u5bfc\u5165\u4f1a\u8bdd\u8bfb\u53d6\u6216\u56de\u6536\u5931\u8d25\uff0c\u6e90\u526f\u672c\u4fdd\u7559",
                        null);
                return;
            }
            case 9: {
                AtomicBoolean stopped = (AtomicBoolean) this.first;
                Socket socket = (Socket) this.second;
                // The flag is set before the close, so code that observes the closed socket can
                // already read it as stopped; close failures are ignored.
                stopped.set(true);
                try {
                    socket.close();
                } catch (Throwable ignored) {}
                return;
            }
            case 10: {
                final Consumer consumer = (Consumer) this.first;
                consumer.accept(this.second);
                return;
            }
            case 11: {
                final Supplier source = (Supplier) this.first;
                final Consumer sink = (Consumer) this.second;
                // The value is pulled and handed to the consumer on the thread running this job.
                sink.accept(source.get());
                return;
            }
            case 13: {
                LanTransferChannel owner = (LanTransferChannel) this.first;
                LanTransferServer server = (LanTransferServer) this.second;
                try {
                    final Thread serverThread = server.serverThread;
                    // Waits at most 3 seconds for the server thread; if it is still running, the
                    // thrown exception is caught below and the session directory stays where it
                    // is.
                    serverThread.join(3000L);
                    if (serverThread.isAlive()) {
                        throw new IllegalStateException("\u4f20\u8f93\u6b63\u5728\u6536\u5c3e\uff0c\u8bf7\u7a0d\u540e\u91cd\u8bd5");
                    }
                    else {
                        final File sessionDir = server.sessionDir;
                        // Both the session directory and the trash directory under filesDir pass
                        // through checkPath before anything is moved.
                        owner.checkPath(sessionDir);
                        owner.checkPath(new File(owner.filesDir, "h2read/.Trash"));
                        SourceManager.INSTANCE.moveToTrash(owner.activity, sessionDir);
                    }
                }
                catch (final Throwable ignored) {}
                return;
            }
            case 14: {
                final LanTransferChannel owner = (LanTransferChannel) this.first;
                final Network network = (Network) this.second;
                // Only acts when the given network is the one the owner currently holds, so an
                // event for another network leaves current connections open.
                if (ObjectUtils.areEqual(owner.network, network)) {
                    owner.closeConnections();
                }
                return;
            }
            case 15: {
                final VideoRendererEventListener listener = (VideoRendererEventListener) this.first;
                final VideoSize size = (VideoSize) this.second;
                listener.onVideoSizeChanged(size);
                return;
            }
            default: {
                // Every kind without a case lands here, so such a kind needs a video listener and
                // counters as operands.
                final VideoRendererEventListener listener = (VideoRendererEventListener) this.first;
                final DecoderCounters counters = (DecoderCounters) this.second;
                synchronized (counters) {}
                listener.onVideoDisabled(counters);
                return;
            }
        }
    }
}
