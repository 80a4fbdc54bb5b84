package unnamed;

import io.flutter.view.TextureRegistry;

/**
 * Follows a drama session's texture surface: when Flutter recreates it, the player renders to the
 * new surface; when Flutter cleans it up, the player lets go of it.
 */
public final class ConnectionCleaner implements TextureRegistry.SurfaceProducer.Callback {
    public final int kind;
    public final ActivationRequest session;

    public ConnectionCleaner(int kind, ActivationRequest session) {
        this.kind = kind;
        this.session = session;
    }

    @Override
    public void onSurfaceAvailable() {
        if (this.session.player != null) {
            this.session.player.setVideoSurface(this.session.surfaceProducer.getSurface());
        }
    }

    @Override
    public void onSurfaceCleanup() {
        if (this.session.player != null) {
            this.session.player.clearVideoSurface();
        }
    }
}
