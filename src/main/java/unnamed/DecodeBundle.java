/*
 * Immutable holder that groups a decode source, the action object stored as decoder, and the
 * decode options.
 */
package unnamed;

public final class DecodeBundle {
    public final DecodeSource source;
    public final PlayerEventAction decoder;
    public final DecodeOptions options;

    public DecodeBundle(DecodeSource s, PlayerEventAction d, DecodeOptions o) {
        source = s;
        decoder = d;
        options = o;
    }
}
