/*
 * Pairs an integer flag with an action object and dispatches on the flag. Flag 0 casts the object
 * to PlaybackController, folds a new Timeline into its masking timeline, publishes it, and may
 * create and prepare the pending masking period. Any other flag casts it to PlayerHolder and
 * writes a begin/end event pair to the player's sink.
 */
package unnamed;

import android.util.Pair;

public final class PlayerEventAction {
  public final int eventFlag;
  public final Object eventAction;

  public PlayerEventAction(int eventFlag, Object eventAction) {
    this.eventFlag = eventFlag;
    this.eventAction = eventAction;
  }

  /**
   * Each branch casts eventAction to the type its flag implies, so a mismatched object throws
   * ClassCastException.
   */
  public final void dispatch(Timeline timeline) {
    switch (eventFlag) {
      case 0:
        {
          PlaybackController controller = (PlaybackController) eventAction;
          Period period = controller.period;
          Window window = controller.window;
          MediaPeriodId idToPrepare;
          // Once a timeline has been published, only the underlying timeline is swapped, the
          // replaced window and period uids carry over, and no period is prepared.
          if (controller.timelinePublished) {
            MaskingTimeline current = controller.periodInfo;
            controller.periodInfo = new MaskingTimeline(
                timeline, current.replacedInternalWindowUid, current.replacedInternalPeriodUid);
            MaskingPeriod maskingPeriod = controller.maskingPeriod;
            if (maskingPeriod != null) {
              controller.consumePendingSeek(maskingPeriod.pendingSeekUs);
            }
            idToPrepare = null;
          } else if (timeline.isEmpty()) {
            MaskingTimeline masked;
            if (controller.keepPeriodOrigin) {
              MaskingTimeline current = controller.periodInfo;
              masked = new MaskingTimeline(
                  timeline, current.replacedInternalWindowUid, current.replacedInternalPeriodUid);
            } else {
              Object windowUid = Window.SINGLE_WINDOW_UID;
              Object periodUid = MaskingTimeline.MASKING_EXTERNAL_PERIOD_UID;
              masked = new MaskingTimeline(timeline, windowUid, periodUid);
            }
            controller.periodInfo = masked;
            idToPrepare = null;
          } else {
            // Starts from window 0's default position in the new timeline; this branch relies on
            // the timeline being non-empty.
            timeline.getWindow(0, window);
            long positionUs = window.defaultPositionUs;
            Object windowUid = window.uid;
            MaskingPeriod maskingPeriod = controller.maskingPeriod;
            if (maskingPeriod != null) {
              long preparePositionUs = maskingPeriod.preparePositionUs;
              controller.periodInfo.getPeriodByUid(maskingPeriod.id.periodUid, period);
              // Example: period offset 2,000,000 plus prepare position 500,000 gives 2,500,000,
              // which replaces the start position only if it differs from the masking window's
              // default; windowUid was read before the shared window is overwritten.
              long windowPositionUs = period.positionInWindowUs + preparePositionUs;
              controller.periodInfo.getWindow(0, window, 0L);
              if (windowPositionUs != window.defaultPositionUs) {
                positionUs = windowPositionUs;
              }
            }
            Pair pair = timeline.getPeriodPosition(controller.window, controller.period, 0, positionUs);
            Object periodUid = pair.first;
            long periodPositionUs = (Long) pair.second;
            MaskingTimeline masked;
            if (controller.keepPeriodOrigin) {
              MaskingTimeline current = controller.periodInfo;
              masked = new MaskingTimeline(
                  timeline, current.replacedInternalWindowUid, current.replacedInternalPeriodUid);
            } else {
              masked = new MaskingTimeline(timeline, windowUid, periodUid);
            }
            controller.periodInfo = masked;
            MaskingPeriod pending = controller.maskingPeriod;
            // A period is prepared only if consumePendingSeek accepts the period position; a
            // placeholder external uid in its id is swapped for the replaced internal uid when one
            // exists.
            if (pending != null && controller.consumePendingSeek(periodPositionUs)) {
              MediaPeriodId id = pending.id;
              Object uid = id.periodUid;
              idToPrepare = id.withPeriodUid(
                  controller.periodInfo.replacedInternalPeriodUid != null
                          && uid.equals(MaskingTimeline.MASKING_EXTERNAL_PERIOD_UID)
                      ? controller.periodInfo.replacedInternalPeriodUid
                      : uid);
            } else {
              idToPrepare = null;
            }
          }
          // Set before publishing, so every later timeline takes the first branch.
          controller.keepPeriodOrigin = true;
          controller.timelinePublished = true;
          controller.publishTimeline(controller.periodInfo);
          if (idToPrepare != null) {
            MaskingPeriod maskingPeriod = controller.maskingPeriod;
            // Preparation starts at the prepare position unless a pending seek overrides it.
            long startPositionUs = maskingPeriod.preparePositionUs;
            long pendingSeekUs = maskingPeriod.pendingSeekUs;
            // -9223372036854775807L means no pending position is set
            if (pendingSeekUs != -9223372036854775807L) {
              startPositionUs = pendingSeekUs;
            }
            PeriodSource source = maskingPeriod.source;
            PlaybackPeriod mediaPeriod = maskingPeriod.mediaPeriod =
                source.createPeriod(idToPrepare, maskingPeriod.allocator, startPositionUs);
            // The period is always created here, but prepare runs only once a callback is
            // attached.
            if (maskingPeriod.callback != null) {
              mediaPeriod.prepare(maskingPeriod, startPositionUs);
            }
          }
          return;
        }
      default:
        {
          // Reached for every flag other than 0.
          EventSink s = ((PlayerHolder) eventAction).player.eventSink;
          s.beginEvent(2);
          s.endEvent(22);
          return;
        }
    }
  }
}
