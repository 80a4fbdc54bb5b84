/*
 * Immutable snapshot of a playback position: window and period identity, the media item, two
 * millisecond positions and two ad indices. equals compares all nine fields and hashCode hashes
 * the same nine, so equal instances hash alike. A static initializer makes helper calls once, when
 * the class loads.
 */
package unnamed;

import java.util.Arrays;

public final class PositionInfo {

    static {
        StringFormat.of(0, 1, 2, 3, 4);
        AndroidVersion.intToKey(5);
        AndroidVersion.intToKey(6);
    }

    public final Object windowUid;
    public final int windowIndex;
    public final MediaEntry mediaItem;
    public final Object periodUid;
    public final int periodIndex;
    public final long positionMs;
    public final long contentPositionMs;
    public final int adGroupIndex;
    public final int adIndexInAdGroup;

    public PositionInfo(Object windowUid, int windowIndex, MediaEntry mediaItem, Object periodUid, int periodIndex, long positionMs, long contentPositionMs, int adGroupIndex, int adIndexInAdGroup) {
        this.windowUid = windowUid;
        this.windowIndex = windowIndex;
        this.mediaItem = mediaItem;
        this.periodUid = periodUid;
        this.periodIndex = periodIndex;
        this.positionMs = positionMs;
        this.contentPositionMs = contentPositionMs;
        this.adGroupIndex = adGroupIndex;
        this.adIndexInAdGroup = adIndexInAdGroup;
    }

    /**
     * Returns true for the same reference. Otherwise the other object must be exactly
     * PositionInfo, its six numeric fields are compared first, and then the media item, window uid
     * and period uid are compared through CoroutineIntrinsics.areEqual.
     */
    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj != null) {
            Class<?> cls = obj.getClass();
            if (PositionInfo.class == cls) {
                PositionInfo positionInfo = (PositionInfo) obj;
                if (this.windowIndex == positionInfo.windowIndex && this.periodIndex == positionInfo.periodIndex && this.positionMs == positionInfo.positionMs && this.contentPositionMs == positionInfo.contentPositionMs && this.adGroupIndex == positionInfo.adGroupIndex && this.adIndexInAdGroup == positionInfo.adIndexInAdGroup && CoroutineIntrinsics.areEqual(this.mediaItem, positionInfo.mediaItem) && CoroutineIntrinsics.areEqual(this.windowUid, positionInfo.windowUid) && CoroutineIntrinsics.areEqual(this.periodUid, positionInfo.periodUid)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Boxes the nine fields into an array in a fixed order and hashes it with Arrays.hashCode.
     * Adding or removing a field therefore means updating both this method and equals.
     */
    @Override
    public final int hashCode() {
        return Arrays.hashCode(new Object[]{this.windowUid, Integer.valueOf(this.windowIndex), this.mediaItem, this.periodUid, Integer.valueOf(this.periodIndex), Long.valueOf(this.positionMs), Long.valueOf(this.contentPositionMs), Integer.valueOf(this.adGroupIndex), Integer.valueOf(this.adIndexInAdGroup)});
    }
}
