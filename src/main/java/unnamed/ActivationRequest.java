package unnamed;

import androidx.media3.exoplayer.ExoPlayer;

import io.flutter.view.TextureRegistry;

import kotlinx.coroutines.Job;

/**
 * One short-drama playback session opened by "open": the episode, the resume position, the
 * texture Dart renders from, the player and its sources, and the jobs and flags of its start-up.
 * Events of a session reach Dart only while it is the bridge's current one.
 */
public final class ActivationRequest {
    public final DramaPlayerBridge bridge;
    public final int id;
    public final String seriesId;
    public final String episodeId;
    public final long startPosition;
    public final TextureRegistry.SurfaceProducer surfaceProducer;
    /** Posted once the player is ready; reports the position every 500 ms until closed. */
    public final Runnable progressTask;
    public Job prepareJob;
    public Job startJob;
    public Job firstFrameTimeout;
    public ExoPlayer player;
    public DataRef dataRef;
    public VideoSource videoSource;
    public volatile boolean closed;
    public boolean ready;
    public boolean firstFrameRendered;

    public ActivationRequest(DramaPlayerBridge bridge, int id, String seriesId, String episodeId, long startPosition) {
        this.bridge = bridge;
        this.id = id;
        this.seriesId = seriesId;
        this.episodeId = episodeId;
        this.startPosition = startPosition;
        this.surfaceProducer = bridge.renderer.createSurfaceProducer();
        this.progressTask = new DispatchTask2(1, this, bridge);
    }
}
