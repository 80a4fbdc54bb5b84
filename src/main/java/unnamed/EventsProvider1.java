package unnamed;

import androidx.media3.exoplayer.audio.AudioSink;

import java.io.File;

/**
 * A result handed to another thread, chosen by kind: 2 answers a directory export with the path of
 * the copy; 3 tells media3's audio sink listener that an AudioTrack was released.
 */
public final class EventsProvider1 implements Runnable {
    public final int kind;
    public final Object target;
    public final Object value;

    public EventsProvider1(int kind, Object target, Object value) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 2:
                ((ExportSession) this.target).finishWithSuccess(((File) this.value).getPath());
                return;
            default:
                ((AudioSink.Listener) this.target).onAudioTrackReleased((AudioSink.AudioTrackConfig) this.value);
                return;
        }
    }
}
