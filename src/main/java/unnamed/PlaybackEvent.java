package unnamed;

/** An event of the audio plugin's player, passed to its PlayerListener. */
public final class PlaybackEvent {
    public final String name;

    public PlaybackEvent(String name) {
        this.name = name;
    }
}
