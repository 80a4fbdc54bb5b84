// The library roles of ChannelHandler (an R8-merged class) left out of the build, kept verbatim:
// createTrackList is media3 DefaultTrackSelector's image TrackInfo.Factory, whose interface and
// ImageTrackInfo are package-private in media3; nothing in the program calls it. See the README.
abstract class ChannelHandlerLibraryRoles {
    @Override
    public final CallerContext createTrackList(int groupIndex, TrackGroupInfo groupInfo, int[] formatSupport) {
        TrackFactoryConfig adaptiveSupport = (TrackFactoryConfig) this.target;
        TrackListBuilder builder = ListUtils.builder();
        // One entry per format in the group, so formatSupport must have at least groupInfo.length
        // elements.
        for (int type = 0; type < groupInfo.length; type++) {
            builder.add(new TrackEntry(groupIndex, groupInfo, type, adaptiveSupport, formatSupport[type]));
        }
        return builder.build();
    }

}
