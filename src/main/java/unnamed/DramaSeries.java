/*
 * Immutable record of a drama series (id, title, cover, intro, episode count) whose equality, hash
 * and text form all cover the same five fields.
 */
package unnamed;

public final class DramaSeries {

    public final String id;
    public final String title;
    public final String cover;
    public final String intro;
    public final int episodeCount;

    public DramaSeries(String id, String title, String cover, String intro, int episodeCount) {
        this.id = id;
        this.title = title;
        this.cover = cover;
        this.intro = intro;
        this.episodeCount = episodeCount;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DramaSeries)) {
            return false;
        }
        DramaSeries other = (DramaSeries) obj;
        // The four strings are compared through ObjectUtils.areEqual and the episode count with
        // ==, so two instances are equal only when all five fields match.
        if (!ObjectUtils.areEqual(this.id, other.id) || !ObjectUtils.areEqual(this.title, other.title) || !ObjectUtils.areEqual(this.cover, other.cover) || !ObjectUtils.areEqual(this.intro, other.intro) || this.episodeCount != other.episodeCount) {
            return false;
        }
        return true;
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Starts from the id's hash times 31, folds title, cover and intro in through
        // StringFormat.combine with multiplier 31 at each step, then adds the hash of
        // episodeCount; id is dereferenced directly, so it must not be null here.
        return Integer.hashCode(this.episodeCount) + StringFormat.combine(StringFormat.combine(StringFormat.combine(this.id.hashCode() * 31, 31, this.title), 31, this.cover), 31, this.intro);
    }

    @Override // java.lang.Object
    public final String toString() {
        return "DramaSeries(id=" + this.id + ", title=" + this.title + ", cover=" + this.cover + ", intro=" + this.intro + ", episodeCount=" + this.episodeCount + ")";
    }
}
