/*
 * Keeps a fixed, nonempty set of tracks picked from one group and lets subclasses decide which of
 * them is selected as playback goes on. The constructor copies the chosen formats out of the group
 * and sorts them with FormatComparator(0). It then fills groupIndices in that sorted order, so
 * position i means the same track in formats, groupIndices and excludeUntilMs. Exclusion deadlines
 * use SystemClock.elapsedRealtime milliseconds. Equality depends only on the concrete class, the
 * group and groupIndices.
 */
package unnamed;

import android.os.SystemClock;

import java.util.Arrays;
import java.util.List;

public abstract class BaseTrackSelection {

    /**
     * Number of tracks in this selection, copied from tracks.length; the constructor passes
     * tracks.length > 0 to v70.j before anything else is set.
     */
    public final int length;

    /**
     * Sorted by FormatComparator(0), so the order of the tracks argument has no effect on
     * positions.
     */
    public final vt[] formats;
    /**
     * Per position, the elapsedRealtime millisecond until which that track counts as excluded;
     * every entry starts at 0.
     */
    public final long[] excludeUntilMs;
    /**
     * Zero means not yet computed; hashCode fills it on first use.
     */
    public int cachedHashCode;
    public final jv0 trackGroup;

    public final int[] groupIndices;

    public BaseTrackSelection(jv0 group, int[] tracks) {
        int i = 0;
        v70.j(tracks.length > 0);
        // Dereferences group, so a null group throws NullPointerException before any field is
        // assigned.
        group.getClass();
        this.trackGroup = group;
        this.length = tracks.length;
        this.formats = new vt[length];
        for (int i2 = 0; i2 < tracks.length; i2++) {
            // Each entry of tracks is an index into group.d; a value out of range throws
            // ArrayIndexOutOfBoundsException here.
            this.formats[i2] = group.d[tracks[i2]];
        }
        Arrays.sort(this.formats, new FormatComparator(0));
        this.groupIndices = new int[length];
        while (true) {
            int i3 = this.length;
            if (i < i3) {
                // Filled only after sorting, so groupIndices follows the order of formats rather
                // than the order of tracks.
                this.groupIndices[i] = group.a(this.formats[i]);
                i++;
            } else {
                this.excludeUntilMs = new long[i3];
                return;
            }
        }
    }

    public abstract void updateSelectedTrack(long playbackPositionUs, long bufferedDurationUs, List mediaChunks, g80[] queue);

    public abstract int getSelectedIndex();

    public abstract Object getSelectionData();

    public abstract int getSelectionReason();

    public void onEnable() {
    }

    public void onDisable() {
    }

    public void onPlaybackSpeed(float f) {
    }

    /**
     * By default every queued chunk is kept.
     */
    public int getEvaluationQueueSize(long playbackPositionUs, List mediaChunks) {
        return mediaChunks.size();
    }

    public final boolean excludeTrack(long exclusionDurationMs, int index) {
        long currentTimeMs = SystemClock.elapsedRealtime();
        // The result starts as true if index is already excluded; otherwise the loop looks for any
        // other position that is still usable and stops at the first one.
        boolean res = isExcluded(currentTimeMs, index);
        for (int i = 0; i < length && !res; i++) {
            res = i != index && !isExcluded(currentTimeMs, i);
        }
        // Refuses to exclude the last usable track: with two tracks where position 1 is excluded
        // until later, excluding position 0 returns false and changes nothing.
        if (!res) {
            return false;
        } else {
            long[] jArr = this.excludeUntilMs;
            // Math.max below keeps a later deadline already stored, so a shorter exclusion never
            // shortens an existing one.
            long until = currentTimeMs + exclusionDurationMs;
            // an overflowing sum excludes the track for good
            long jMax = Math.max(jArr[index], ((exclusionDurationMs ^ until) & (currentTimeMs ^ until)) < 0L ? Long.MAX_VALUE : until);
            int sdkInt = AndroidVersion.sdkInt;
            jArr[index] = jMax;
            return true;
        }
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        BaseTrackSelection baseTrackSelection = (BaseTrackSelection) obj;
        // Formats and exclusion deadlines are ignored here, so two selections of the same tracks
        // in the same group are equal even if their exclusions differ.
        return this.trackGroup.equals(baseTrackSelection.trackGroup) && Arrays.equals(this.groupIndices, baseTrackSelection.groupIndices);
    }

    /**
     * Linear search from a group index to this selection's position; returns -1 when the track is
     * not part of the selection.
     */
    public final int indexOf(int indexInTrackGroup) {
        for (int i = 0; i < this.length; i++) {
            if (this.groupIndices[i] == indexInTrackGroup) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public final int hashCode() {
        // A computed value of 0 cannot be told apart from "not computed", so in that case the hash
        // is recomputed on every call.
        if (this.cachedHashCode == 0) {
            this.cachedHashCode = Arrays.hashCode(this.groupIndices) + (System.identityHashCode(this.trackGroup) * 31);
        }
        return this.cachedHashCode;
    }

    /**
     * The comparison is strict, so a track becomes usable again at exactly its deadline
     * millisecond.
     */
    public final boolean isExcluded(long currentTimeMs, int index) {
        return this.excludeUntilMs[index] > currentTimeMs;
    }
}
