/*
 * Holds a data source with fixed start and end positions and a mutable current position that
 * starts at zero.
 */
package unnamed;

public final class ChunkInfo2 {

    public final PlaybackParameters dataSource;
    public final long startPosition;
    public final long endPosition;

    public long currentPosition;

    public ChunkInfo2(PlaybackParameters dataSource, long startPosition, long endPosition) {
        this.dataSource = dataSource;
        this.startPosition = startPosition;
        this.endPosition = endPosition;
    }

}
