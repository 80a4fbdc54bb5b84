package unnamed;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;

import java.io.File;
import java.io.IOException;

/** Builds the short-drama player and probes a source's container. */
public final class SourceFactory {
    private SourceFactory() {
    }

    /** The container a source holds, from its first bytes: "video/mp4" (ftyp box), "video/mp2t" (TS sync byte) or null. */
    public static String probe(VideoSource source) throws IOException {
        if (source.getSize() < 12) {
            return null;
        }
        byte[] head = source.readBytes(0, 12);
        if (head[4] == 'f' && head[5] == 't' && head[6] == 'y' && head[7] == 'p') {
            return "video/mp4";
        }
        return (head[0] & 0xff) == 0x47 ? "video/mp2t" : null;
    }

    /** A player whose media is the DataRef, read through ChannelHandler's data source factory. */
    public static ExoPlayer createPlayer(Context context, DataRef dataRef) {
        ExoPlayer player = new ExoPlayer.Builder(context).build();
        player.setMediaSource(new ProgressiveMediaSource.Factory(new ChannelHandler(14, dataRef))
                .createMediaSource(MediaItem.fromUri(Uri.parse("drama://episode"))));
        return player;
    }

    /**
     * The player of an encrypted variant needs the media's key, which this version of the program
     * has no way to obtain; the variant is refused as one this device cannot play.
     */
    public static ExoPlayer createEncryptedPlayer(Context context, String mediaId, File dir) throws IOException {
        throw new FormatException("设备没有支持该集的系统解码器");
    }
}
