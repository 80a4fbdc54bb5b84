/*
 * Wraps another media period and hides everything at or past endUs. Buffered and next-load
 * positions at or beyond endUs are reported as Long.MIN_VALUE, and seek, track-selection and
 * discontinuity results are asserted to lie in [0, endUs]. Most calls pass straight through.
 * selectTracks unwraps the caller's clipping streams for the wrapped period and rewraps what it
 * returns, keeping sampleStreams in step. prepare registers this instance as the wrapped period's
 * callback and relays events with itself as the source, so prepare must run before those events
 * arrive.
 */
package unnamed;

/**
 * Wraps a MediaPeriod and clips its SampleStreams at {@link #endUs}.
 *
 * <p>-9223372036854775807L marks an unset time, Long.MIN_VALUE stands for the end of the source.
 */
public final class ClippingMediaPeriod implements MediaPeriodHandle, MediaPeriodCallback {
  public final MaskingMediaPeriod mediaPeriod;
  public long endUs;
  public long pendingDiscontinuityUs;
  public ClippingSampleStream[] sampleStreams;
  public MediaPeriodCallback callback;

  public ClippingMediaPeriod(MaskingMediaPeriod mediaPeriod, long endUs) {
    this.mediaPeriod = mediaPeriod;
    sampleStreams = new ClippingSampleStream[0];
    // 0 differs from the unset marker, so a new period reports a discontinuity at 0 on its first
    // readDiscontinuity unless the wrapped period reports its own, or a seek or track selection
    // clears it first.
    pendingDiscontinuityUs = 0;
    this.endUs = endUs;
  }

  public final boolean hasPendingDiscontinuity() {
    return pendingDiscontinuityUs != -9223372036854775807L;
  }

  // MediaPeriod methods.

  @Override
  public final void prepare(MediaPeriodCallback callback, long positionUs) {
    this.callback = callback;
    // Passing this, not callback, routes the wrapped period's events through onPrepared and
    // onContinueLoadingRequested below.
    mediaPeriod.prepare(/* callback= */ this, positionUs);
  }

  @Override
  public final void maybeThrowPrepareError() {
    mediaPeriod.maybeThrowPrepareError();
  }

  @Override
  public final TrackGroupArray getTrackGroups() {
    return mediaPeriod.getTrackGroups();
  }

  @Override
  public final long seekToUs(long positionUs) {
    // A seek supersedes any pending discontinuity, both for the period and for each of its
    // streams.
    pendingDiscontinuityUs = -9223372036854775807L;
    for (ClippingSampleStream sampleStream : sampleStreams) {
      if (sampleStream != null) {
        sampleStream.pendingDiscontinuity = false;
      }
    }
    long seekPositionUs = mediaPeriod.seekToUs(positionUs);
    // The wrapped period may move the seek, but not below 0 or past endUs; an endUs of
    // Long.MIN_VALUE removes the upper bound.
    Assertions.checkState(seekPositionUs == positionUs || (seekPositionUs >= 0 &&
                                                         (endUs == Long.MIN_VALUE ||
                                                          seekPositionUs <= endUs)));
    return seekPositionUs;
  }

  @Override
  public final long getBufferedPositionUs() {
    long bufferedPositionUs = mediaPeriod.getBufferedPositionUs();
    // With endUs 10,000,000, a buffered position of 10,000,000 becomes Long.MIN_VALUE (fully
    // buffered to the clip end), while 9,000,000 passes through.
    return bufferedPositionUs == Long.MIN_VALUE
           || (endUs != Long.MIN_VALUE && bufferedPositionUs >= endUs)
        ? Long.MIN_VALUE
        : bufferedPositionUs;
  }

  @Override
  public final long readDiscontinuity() {
    if (hasPendingDiscontinuity()) {
      long initialDiscontinuityUs = pendingDiscontinuityUs;
      // Cleared before the recursive call so that call takes the wrapped-period branch instead of
      // recursing again.
      pendingDiscontinuityUs = -9223372036854775807L;
      // A discontinuity reported by the wrapped period takes precedence over the pending one.
      long discontinuityUs = readDiscontinuity();
      return discontinuityUs != -9223372036854775807L ? discontinuityUs : initialDiscontinuityUs;
    }
    long discontinuityUs = mediaPeriod.readDiscontinuity();
    if (discontinuityUs == -9223372036854775807L) {
      return -9223372036854775807L;
    }
    Assertions.checkState(discontinuityUs >= 0);
    Assertions.checkState(endUs == Long.MIN_VALUE || discontinuityUs <= endUs);
    return discontinuityUs;
  }

  @Override
  public final void reevaluateBuffer(long positionUs) {
    mediaPeriod.reevaluateBuffer(positionUs);
  }

  @Override
  public final void discardBuffer(long positionUs) {
    mediaPeriod.discardBuffer(positionUs);
  }

  @Override
  public final boolean continueLoading(LoadingInfo loadingInfo) {
    return mediaPeriod.continueLoading(loadingInfo);
  }

  @Override
  public final boolean isLoading() {
    return mediaPeriod.isLoading();
  }

  @Override
  public final long getNextLoadPositionUs() {
    long nextLoadPositionUs = mediaPeriod.getNextLoadPositionUs();
    return nextLoadPositionUs == Long.MIN_VALUE
           || (endUs != Long.MIN_VALUE && nextLoadPositionUs >= endUs)
        ? Long.MIN_VALUE
        : nextLoadPositionUs;
  }

  @Override
  public final long getAdjustedSeekPositionUs(long positionUs, SeekParameters seekParameters) {
    // Position 0 is returned as is, without asking the wrapped period.
    if (positionUs == 0) {
      return 0;
    }
    long newToleranceBeforeUs =
        Util.constrainValue(
            seekParameters.toleranceBeforeUs, /* lower= */ 0, /* upper= */ positionUs);
    // Clamping keeps the adjusted seek within [0, endUs]. With position 8,000,000, endUs
    // 10,000,000 and both tolerances 5,000,000, the tolerance before stays 5,000,000 and the
    // tolerance after becomes 2,000,000.
    long toleranceAfterUs =
        Util.constrainValue(
            seekParameters.toleranceAfterUs,
            /* lower= */ 0,
            /* upper= */ endUs == Long.MIN_VALUE ? Long.MAX_VALUE : endUs - positionUs);
    if (newToleranceBeforeUs != seekParameters.toleranceBeforeUs
        || toleranceAfterUs != seekParameters.toleranceAfterUs) {
      // A new SeekParameters is built only when a clamp changed a value; otherwise the caller's
      // object is passed on.
      seekParameters = new SeekParameters(newToleranceBeforeUs, toleranceAfterUs);
    }
    return mediaPeriod.getAdjustedSeekPositionUs(positionUs, seekParameters);
  }

  @Override
  public final long selectTracks(
      BaseTrackSelection[] selections,
      boolean[] mayRetainStreamFlags,
      SampleStream[] streams,
      boolean[] streamResetFlags,
      long positionUs) {
    sampleStreams = new ClippingSampleStream[streams.length];
    SampleStream[] childStreams = new SampleStream[streams.length];
    for (int i = 0; i < streams.length; i++) {
      // Non-null incoming streams must be clipping wrappers from an earlier call; the wrapped
      // period receives their inner streams.
      sampleStreams[i] = (ClippingSampleStream) streams[i];
      childStreams[i] = sampleStreams[i] != null ? sampleStreams[i].sampleStream : null;
    }
    long enablePositionUs =
        mediaPeriod.selectTracks(
            selections, mayRetainStreamFlags, childStreams, streamResetFlags, positionUs);
    pendingDiscontinuityUs = -9223372036854775807L;
    Assertions.checkState(enablePositionUs == positionUs
        || (enablePositionUs >= 0 && (endUs == Long.MIN_VALUE || enablePositionUs <= endUs)));
    for (int i = 0; i < streams.length; i++) {
      SampleStream childStream = childStreams[i];
      if (childStream == null) {
        sampleStreams[i] = null;
      } else if (sampleStreams[i] == null || sampleStreams[i].sampleStream != childStream) {
        sampleStreams[i] = new ClippingSampleStream(this, childStream);
      }
      // Written back so that the caller holds wrappers, never the inner streams.
      streams[i] = sampleStreams[i];
    }
    return enablePositionUs;
  }

  // MediaPeriodCallback methods.

  @Override
  public final void onPrepared(MediaPeriodHandle mediaPeriod) {
    // Reported with this as the period, so the caller never sees the wrapped one.
    callback.onPrepared(/* mediaPeriod= */ this);
  }

  @Override
  public final void onContinueLoadingRequested(SequenceableLoader source) {
    callback.onContinueLoadingRequested(this);
  }
}
