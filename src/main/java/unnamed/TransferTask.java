/*
 * Extends TransferTaskBase with two final boolean flags, resumable and encrypted. The constructor
 * passes its first eleven arguments to the base class unchanged and in the same order, then stores
 * the two flags.
 */
package unnamed;

public final class TransferTask extends TransferTaskBase {
    public final boolean resumable;
    public final boolean encrypted;

    public TransferTask(
            final String id,
            final TaskPosition position,
            final long durationUs,
            final int streamCount,
            final long streamIndexStart,
            final DrmInitData2 drmInitData,
            final String drmConfigurations,
            final String groupId,
            final long trickPlayControlFlags,
            final long accessibilityChannel,
            final boolean isConvertedFromEmsg,
            final boolean resumable,
            final boolean encrypted
    ) {
        // The base constructor must run first, so the two flags are set only after the base fields
        // exist; reordering the arguments here would put values into the wrong base fields.
        super(
                id,
                position,
                durationUs,
                streamCount,
                streamIndexStart,
                drmInitData,
                drmConfigurations,
                groupId,
                trickPlayControlFlags,
                accessibilityChannel,
                isConvertedFromEmsg
        );
        this.resumable = resumable;
        this.encrypted = encrypted;
    }
}
