/*
 * Callback interface that receives a MediaPlayer once it is prepared and receives playback events
 * afterwards.
 */
package unnamed;

import android.media.MediaPlayer;

public interface PlayerListener {

   void onPrepared(MediaPlayer player);

   void onPlaybackEvent(PlaybackEvent event);
}
