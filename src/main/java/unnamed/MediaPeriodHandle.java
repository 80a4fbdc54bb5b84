/*
 * Interface for a media period: preparing with a callback, reporting prepare errors, selecting
 * tracks, seeking, querying buffered position and reading discontinuities, all taking long
 * positions.
 */
package unnamed;

public interface MediaPeriodHandle extends il0 {
    long getBufferedPositionUs();

    kv0 getTrackGroups();

    void maybeThrowPrepareError();

    void prepare(p90 callback, long positionUs);

    long readDiscontinuity(long positionUs);

    void reevaluateBuffer(long positionUs);

    long seekToUs(long positionUs, qk0 parameters);

    long selectTracks(m6[] selections, boolean[] flags, wj0[] streams, boolean[] resetFlags, long positionUs);
}
