/*
 * Immutable pair of boolean flags, enabled then checked, with shared NONE (both false) and ALL
 * (both true) instances.
 */
package unnamed;

public final class PlaybackFlags {
    public PlaybackFlags(boolean b, boolean b2) {
        this.enabled = b;
        this.checked = b2;
    }

    public final boolean enabled;
    public final boolean checked;

    public static final PlaybackFlags NONE = new PlaybackFlags(false, false);
    public static final PlaybackFlags ALL = new PlaybackFlags(true, true);
}
