package unnamed;

/**
 * One episode of a short drama: its id (the vid), number in the series, title, duration in
 * seconds and whether it can be played.
 */
public final class EpisodeInfo {
    public final String id;
    public final int number;
    public final String title;
    public final int duration;
    public final boolean available;

    public EpisodeInfo(String id, int number, String title, int duration, boolean available) {
        this.id = id;
        this.number = number;
        this.title = title;
        this.duration = duration;
        this.available = available;
    }
}
