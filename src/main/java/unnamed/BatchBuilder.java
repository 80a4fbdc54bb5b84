/*
 * Turns one track group into a list of TrackEntry objects, one per track, all sharing the
 * builder's settings and a single CachedConverter created for this call.
 */
package unnamed;

public final class BatchBuilder implements ChannelListener {
    public final TrackConverter converter;
    public final TrackFactoryConfig resolver;
    public final boolean ordered;
    public final int[] sizes;

    public BatchBuilder(TrackConverter converter, TrackFactoryConfig resolver, boolean ordered, int[] sizes) {
        this.converter = converter;
        this.resolver = resolver;
        this.ordered = ordered;
        this.sizes = sizes;
    }

    @Override
    public final ArrayBackedList build(int groupIndex, jv0 trackGroup, int[] supportLevels) {
        TrackConverter trackConverter = this.converter;
        // Fails with NullPointerException before anything is built if no converter was given.
        trackConverter.getClass();
        CachedConverter cachedConverter = new CachedConverter(trackConverter);
        // sizes is indexed by group and supportLevels by track, so each needs an entry for every
        // index used here.
        int trackType = this.sizes[groupIndex];
        TrackListBuilder resultBuilder = k10.h();
        for (int trackIndex = 0; trackIndex < trackGroup.a; trackIndex++) {
            int index = trackIndex;
            TrackFactoryConfig config = this.resolver;
            boolean isOrdered = this.ordered;
            // Entries are added in track order, so list position i describes track i.
            resultBuilder.add(new TrackEntry(groupIndex, trackGroup, index, config, supportLevels[trackIndex], isOrdered, cachedConverter, trackType));
        }
        return resultBuilder.build();
    }
}
