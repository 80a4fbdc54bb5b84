/*
 * Stands in for a media period that may not exist yet: callers hold this object, and the real
 * MediaPeriodHandle is assigned to mediaPeriod later. prepare stores the caller's callback and, if
 * the wrapped period is present, prepares it with this object as its callback. onPrepared and
 * onContinueLoadingRequested therefore come back here and are forwarded with this wrapper as the
 * period. Most queries and seeks forward straight to mediaPeriod, while continueLoading, isLoading
 * and maybeThrowPrepareError also handle its absence. A pending seek held in pendingSeekUs
 * replaces the start position at prepare and in a matching selectTracks call.
 */
package unnamed;

public final class MaskingMediaPeriod implements MediaPeriodHandle, PeriodCallback {
    public final PeriodSource source;
    public final BufferAllocator allocator;
    public final long startPositionUs;
    public Source loader;
    public MediaPeriodHandle mediaPeriod;
    public PeriodCallback callback;
    /**
     * Position to use instead of startPositionUs once the wrapped period runs; Long.MIN_VALUE + 1
     * marks that no seek is pending.
     */
    public long pendingSeekUs;

    public MaskingMediaPeriod(PeriodSource source,
                              BufferAllocator allocator, long startPositionUs) {
        this.source = source;
        this.allocator = allocator;
        this.startPositionUs = startPositionUs;
        this.pendingSeekUs = -9223372036854775807L;
    }

    @Override
    public void maybeThrowPrepareError() {
        // The wrapped period's own error takes priority; the loader is consulted only while no
        // period exists.
        MediaPeriodHandle period = mediaPeriod;
        if (mediaPeriod != null) {
            period.maybeThrowPrepareError();
        } else {
            Source loader = this.loader;
            if (this.loader != null) {
                loader.maybeThrowError();
            }
        }
    }

    @Override
    public TrackGroups getTrackGroups() {
        // Precondition: mediaPeriod must be assigned, here and in the other plain forwarding
        // methods below.
        MediaPeriodHandle period = mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        return period.getTrackGroups();
    }

     @Override
    public void prepare( PeriodCallback callback,
                         long positionUs) {
        this.callback = callback;
        // With no wrapped period, only the callback is stored and nothing is prepared here.
        if (mediaPeriod != null) {
            // A pending seek overrides startPositionUs; the positionUs argument is not used.
            long pending = pendingSeekUs != -9223372036854775807L
                    ? pendingSeekUs : startPositionUs;
            // Passing this rather than callback routes the wrapped period's events through the
            // wrapper.
            mediaPeriod.prepare(this, pending);
        }
    }

    @Override
    public void onPrepared(MediaPeriodHandle player) {
        PeriodCallback callback = this.callback;
        int sdkInt = AndroidVersion.sdkInt;
        // Reports the wrapper, not the inner period, so the caller only ever sees the object it
        // holds.
        callback.onPrepared(this);
    }

    @Override
    public long seekToPositionUs(long positionUs) {
        MediaPeriodHandle period = mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        return period.seekToPositionUs(positionUs);
    }

    @Override
    public long getBufferedPositionUs() {
        LoadingComponent player = mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        return player.getBufferedPositionUs();
    }

    @Override
    public void reevaluateBuffer(long positionUs) {
        MediaPeriodHandle player = mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        player.reevaluateBuffer(positionUs);
    }

    @Override
    public long seekToUs(long positionUs,
                         SeekSettings parameters) {
        MediaPeriodHandle player = mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        return player.seekToUs(positionUs, parameters);
    }

    @Override
    public long readDiscontinuity() {
        MediaPeriodHandle period = mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        return period.readDiscontinuity();
    }

    @Override
    public void onContinueLoadingRequested(LoadingComponent source) {
        PeriodCallback callback = this.callback;
        int sdkInt = AndroidVersion.sdkInt;
        // Forwards with the wrapper as the source, for the same reason as onPrepared.
        callback.onContinueLoadingRequested(this);
    }

    @Override
    public long getLoadedPositionUs() {
        LoadingComponent period = this.mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        return period.getLoadedPositionUs();
    }

    @Override
    public long selectTracks( BaseTrackSelection[] selections,
                              boolean[] mayRetainStreamFlags,
                              TrackStream[] streams,
                              boolean[] streamResetFlags,
                              long positionUs) {
        long pending = this.pendingSeekUs;
        // The pending seek applies only if the caller still asks for the start position. With
        // start 0 and pending 5000000, a call at 0 uses 5000000, while a call at 2000000 keeps
        // 2000000.
        long result = pending != -9223372036854775807L
                && positionUs == this.startPositionUs ? pending : positionUs;
        // Cleared in either case, so the pending seek is used at most once here.
        this.pendingSeekUs = -9223372036854775807L;
        MediaPeriodHandle period = this.mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        return period.selectTracks(
                selections,
                mayRetainStreamFlags,
                streams,
                streamResetFlags,
                result
        );
    }

    @Override
    public void reevaluateLoaderBuffer(long positionUs) {
        LoadingComponent period = this.mediaPeriod;
        int sdkInt = AndroidVersion.sdkInt;
        period.reevaluateLoaderBuffer(positionUs);
    }

    @Override
    public boolean continueLoading(LoadingState loadingInfo) {
        // With no wrapped period nothing can load, so the request is declined.
        return this.mediaPeriod != null &&
                this.mediaPeriod.continueLoading(loadingInfo);
    }

    @Override
    public boolean isLoading() {
        LoadingComponent period = mediaPeriod;
        // Reports not loading while no wrapped period exists.
        return mediaPeriod != null && period.isLoading();
    }

}
