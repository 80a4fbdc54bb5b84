package unnamed;

import androidx.media3.exoplayer.offline.FilterableManifest;
import androidx.media3.exoplayer.upstream.ParsingLoadable;

/** Makes HLS playlist parsers (media3-exoplayer-hls' HlsPlaylistParserFactory; the HLS module is absent). */
public interface PlaylistParserFactory {
    ParsingLoadable.Parser deriveDefault();

    ParsingLoadable.Parser deriveWith(FilterableManifest mainPlaylist, FilterableManifest previousPlaylist);
}
