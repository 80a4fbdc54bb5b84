package unnamed;

import android.media.session.MediaSession;

/**
 * Forwards media session transport commands to MediaControl as short command names. Other
 * callbacks keep their default behavior.
 */
public final class MediaControlCallback extends MediaSession.Callback {
    @Override
    public final void onPause() {
        MediaControl.dispatch("pause");
    }

    @Override
    public final void onPlay() {
        MediaControl.dispatch("play");
    }

    @Override
    public final void onSkipToNext() {
        MediaControl.dispatch("next");
    }

    @Override
    public final void onSkipToPrevious() {
        MediaControl.dispatch("prev");
    }

    @Override
    public final void onStop() {
        MediaControl.dispatch("stop");
    }
}
