/*
 * Media-session callback that turns each of the five transport controls into a lowercase action
 * name ("pause", "play", "next", "prev", "stop") and passes it to MediaControl.dispatchAction.
 */
package unnamed;

import android.media.session.MediaSession;

public final class MediaControlCallback extends MediaSession.Callback {
    @Override
    public final void onPause() {
        MediaControl.dispatchAction("pause");
    }

    @Override
    public final void onPlay() {
        MediaControl.dispatchAction("play");
    }

    @Override
    public final void onSkipToNext() {
        MediaControl.dispatchAction("next");
    }

    @Override
    public final void onSkipToPrevious() {
        MediaControl.dispatchAction("prev");
    }

    @Override
    public final void onStop() {
        MediaControl.dispatchAction("stop");
    }
}
