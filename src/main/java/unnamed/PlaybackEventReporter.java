/*
 * Media3 player listener that turns the player's callbacks for one session into named events sent
 * through DramaPlayerBridge.sendEvent. It also drives session state. The first ready state applies
 * the clamped start position, starts the progress task and launches a first-frame timeout job,
 * which the first rendered frame then cancels. Positions and durations are clamped to zero before
 * sending, because the player reports negative values when they are unknown.
 */
package unnamed;

import java.util.Collections;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;

import kotlin.Pair;

import kotlinx.coroutines.Job;

public final class PlaybackEventReporter implements Player.Listener {
    public final DramaPlayerBridge reporter;
    public final ActivationRequest session;
    public final Player player;

    public PlaybackEventReporter(
            DramaPlayerBridge reporter,
            ActivationRequest session,
            Player player
    ) {
        this.reporter = reporter;
        this.session = session;
        this.player = player;
    }

    @Override
    public void onIsPlayingChanged(boolean playing) {
        this.reporter.messenger.invoke(playing);
        long position = this.player.getCurrentPosition();
        if (position < 0) {
            position = 0L;
        }

        DramaPlayerBridge.sendEvent(
                this.reporter,
                this.session,
                "playing",
                CoroutineLauncher.mapOf(new Pair[] {
                        new Pair("value", playing),
                        new Pair("ms", position)
                })
        );
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        videoSize.getClass();
        // Zero sizes are skipped, which also keeps the division below from dividing by zero.
        if (videoSize.width > 0 && videoSize.height > 0) {
            this.session.surfaceProducer.setSize(videoSize.width, videoSize.height);
            // Display aspect ratio accounts for non-square pixels: 1440 by 1080 with a pixel ratio
            // of 1.333 gives about 1.78.
            double ratio = (double) videoSize.width * videoSize.pixelWidthHeightRatio / videoSize.height;

            DramaPlayerBridge.sendEvent(
                    this.reporter,
                    this.session,
                    "size",
                    Collections.singletonMap("ratio", ratio)
            );
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        this.session.firstFrameRendered = true;
        // Cancels the timeout job stored when the ready state was first reached; it is null if no
        // ready state has been handled yet.
        Job currentFirstFrameTimeout = this.session.firstFrameTimeout;
        if (currentFirstFrameTimeout != null) {
            currentFirstFrameTimeout.cancel((java.util.concurrent.CancellationException) null);
        }
        long position = this.player.getCurrentPosition();
        if (position < 0) {
            position = 0L;
        }

        DramaPlayerBridge.sendEvent(
                this.reporter,
                this.session,
                "firstFrame",
                Collections.singletonMap("ms", position)
        );
    }

    @Override
    public void onPlaybackStateChanged(int state) {
        // Media3 states: 2 is buffering, 3 is ready and 4 is ended. Every state change sends a
        // buffering event, which is true only for state 2.
        DramaPlayerBridge.sendEvent(
                this.reporter,
                this.session,
                "buffering",
                Collections.singletonMap("value", state == 2)
        );

        // The ready flag makes this block run once per session, even though the player can enter
        // the ready state many times.
        if (state == 3 && !this.session.ready) {
            this.session.ready = true;
            long duration = this.player.getDuration();
            if (duration < 0) {
                duration = 0L;
            }
            // Keep the resume position at least one second before the end
            long maxPosition = duration - 1000L;
            if (maxPosition < 0L) {
                maxPosition = 0L;
            }
            if (0L > maxPosition) {
                throw new IllegalArgumentException("Cannot coerce value to an empty range: maximum " + maxPosition
                        + " is less than minimum 0.");
            }
            // Example: a start of 29800 with a duration of 30000 gives a limit of 29000 and a seek
            // to 29000. A duration under one second gives a limit of 0, so no seek happens.
            long seekPosition = this.session.startPosition;
            if (seekPosition < 0L) {
                seekPosition = 0L;
            } else if (seekPosition > maxPosition) {
                seekPosition = maxPosition;
            }

            if (seekPosition > 0) {
                this.player.seekTo(seekPosition);
            }

            DramaPlayerBridge.sendEvent(
                    this.reporter,
                    this.session,
                    "ready",
                    CoroutineLauncher.mapOf(new Pair[] {
                            new Pair("duration", duration),
                            new Pair("position", seekPosition)
                    })
            );

            // The progress task and the timeout job start only after the ready event is sent. The
            // job is stored on the session so onRenderedFirstFrame can cancel it.
            this.reporter.handler.post(this.session.progressTask);
            this.session.firstFrameTimeout = CoroutineLauncher.launch(
                    this.reporter.scope,
                    null,
                    new SuspendTask(this.session, this.player, this.reporter, null, 2),
                    3
            );
        }

        if (state == 4) {
            long duration = this.player.getDuration();
            if (duration < 0) {
                duration = 0L;
            }

            DramaPlayerBridge.sendEvent(
                    this.reporter,
                    this.session,
                    "ended",
                    Collections.singletonMap("duration", duration)
            );
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        error.getClass();
        // Errors are sent with code "player" and a user-facing message that includes the numeric
        // errorCode; player state is not changed here.
        DramaPlayerBridge.sendEvent(
                this.reporter,
                this.session,
                "error",
                CoroutineLauncher.mapOf(new Pair[] {
                        new Pair("code", "player"),
                        new Pair(
                                "message",
                                StringFormat.concat(
                                        "系统解码或视频传输失败（",
                                        error.errorCode,
                                        "），请重试"
                                )
                        )
                })
        );
    }
}
