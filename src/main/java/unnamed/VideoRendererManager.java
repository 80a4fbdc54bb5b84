/*
 * Assembles a video output path from builder parts. The constructor points the decoder input at
 * the builder's clock, builds the frame scheduler and buffer pool around that input, and seeds
 * listeners with the manager's own eventHandler. renderFrame takes the oldest queued frame and
 * lets the decoder input choose an action for it. On release or drop, it removes the frame from
 * the queue and posts listener tasks to each listener's executor.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Releases queued video frames through the frame scheduler and notifies the listeners of output
 * size changes, the first rendered frame and dropped frames.
 */
public final class VideoRendererManager {

  public static final RenderCallback NO_OP_CALLBACK = new RenderCallback(0);

  public int lastState;
  public final ArrayBackedList timestampAdjuster;

  public final EventHandler eventHandler;
  public final Clock clock;
  public final DecoderInput decoderInput;
  public final FrameScheduler frameScheduler;
  public final Renderer renderer;

  public final MediaBridge bufferPool;

  /**
   * renderFrame iterates over a snapshot of this set, so listeners added or removed during
   * notification do not affect the current pass.
   */
  public final CopyOnWriteArraySet<EventHandler> listeners;
  public Pair pendingFrame;
  public Format3 videoFormat;
  public CameraMotionListener pendingListener;
  public EventSink streamFormat;

  public int renderedCount;

  public VideoRendererManager(PickerState builder) {
    Context context = builder.context;
    this.eventHandler = new EventHandler(this, context);
    this.clock = (Clock) builder.clock;
    this.decoderInput = (DecoderInput) builder.decoderInput;
    this.decoderInput.clock = clock;
    this.frameScheduler = new FrameScheduler(new Format(15, this), decoderInput);
    Renderer renderer = (Renderer) builder.renderer;
    // A missing renderer fails construction here rather than at first use.
    Assertions.checkNotNull(renderer);
    this.renderer = renderer;
    this.timestampAdjuster = (ArrayBackedList) builder.timestampAdjuster;

    this.bufferPool = new MediaBridge(this.decoderInput, this.frameScheduler);
    this.listeners = new CopyOnWriteArraySet<>();
    this.lastState = 0;
    this.listeners.add(this.eventHandler);
  }

  public static void renderFrame(VideoRendererManager manager, long positionUs, long elapsedRealtimeUs) {
    FrameScheduler scheduler = manager.frameScheduler;
    VideoRendererManager owner = (VideoRendererManager) scheduler.positioner.owner;
    DecoderInput decoderInput = scheduler.decoderInput;
    LongQueue queue = scheduler.queue;
    // An empty queue means there is nothing to render, so the call returns without touching any
    // state.
    if (queue.size != 0) {
      int action;
      if (queue.size != 0) {
        // Peeks at the head timestamp without removing it; the frame leaves the queue only on
        // release or drop.
        long frameTimeUs = ((long[]) queue.values)[queue.head];
        Long syncTimestampUs = (Long) scheduler.timestampMap.get(frameTimeUs);
        // A sync timestamp mapped to this frame that differs from the current one replaces it, and
        // the decoder input moves to state 2 before the decision.
        if (syncTimestampUs != null && syncTimestampUs.longValue() != scheduler.syncTimestampUs) {
          scheduler.syncTimestampUs = syncTimestampUs;
          decoderInput.setState(2);
        }
        action = scheduler.decoderInput.decide(frameTimeUs, positionUs, elapsedRealtimeUs, scheduler.syncTimestampUs, false, scheduler.timing);

        // Actions 0 and 1 release the frame, 2 to 4 drop it, and 5 leaves it queued for a later
        // call; any other value fails with the value as its message.
        if (action == 0 || action == 1) {
          // Release the frame
          scheduler.lastReleasedTimeUs = frameTimeUs;
          long releasedTimeUs = queue.remove();
          VideoSize videoSize = (VideoSize) scheduler.frameMap.get(releasedTimeUs);
          // Size notifications go out only for a known size that differs from the last one sent;
          // the new Format3 records width, height and a raw video MIME type.
          if (videoSize != null && !videoSize.equals(VideoSize.UNKNOWN) && !videoSize.equals(scheduler.lastVideoSize)) {
            scheduler.lastVideoSize = videoSize;
            FormatBuilder builder = new FormatBuilder();
            builder.width = videoSize.width;
            builder.height = videoSize.height;
            builder.sampleMimeType = StringUtil.normalize("video/raw");
            owner.videoFormat = new Format3(builder);

            for (EventHandler handler : owner.listeners) {
              ListenerHolder holder = handler.holder;
              handler.executor.execute(new ListenerTask(handler, holder, videoSize));
            }
          }
          // The task with code 1 is posted only on the transition into state 3, and only when
          // pendingFrame is set.
          boolean stateChanged = decoderInput.state != 3;
          decoderInput.state = 3;
          decoderInput.renderStartUs = Util.msToUs(SystemClock.elapsedRealtime());
          if (stateChanged && owner.pendingFrame != null) {
            for (EventHandler handler : owner.listeners) {
              ListenerHolder holder = handler.holder;
              handler.executor.execute(new ListenerTask(handler, holder, 1));
            }
          }

          if (owner.pendingListener != null) {
            if (owner.videoFormat == null) {
              FormatBuilder builder = new FormatBuilder();
              new Format3(builder);
            }

            CameraMotionListener listener = owner.pendingListener;
            System.nanoTime();
            listener.notifyRendered();
          }

          // Always ends with a NullPointerException
          Assertions.checkNotNull(null);
          throw null;
        } else if (action != 2 && action != 3 && action != 4) {
          if (action != 5) {
            Failures.fail(String.valueOf(action));
            return;
          }
          return;
        } else {
          // Drop the frame
          scheduler.lastReleasedTimeUs = frameTimeUs;
          queue.remove();
          for (EventHandler handler : owner.listeners) {
            ListenerHolder holder = handler.holder;
            handler.executor.execute(new ListenerTask(handler, holder, 2));
          }

          // Always ends with a NullPointerException
          Assertions.checkNotNull(null);
          throw null;
        }
      }
      throw new NoSuchElementException();
    }
  }
}
