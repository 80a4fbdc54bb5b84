/*
 * Wraps a PlaybackController built from a source and a flag. It adds a pending list, a counter, an
 * ended flag and a dedicated lock object exposed through getLock; getFormat returns the
 * controller's timeline.
 */
package unnamed;

import java.util.ArrayList;

public final class StreamHolder implements StreamEntry {

    public final PlaybackController core;
    public final ArrayList pending;
    public int count;
    public boolean ended;
    public final Object lock;

    public StreamHolder(Source source, boolean field) {
        this.core = new PlaybackController(source, field);
        this.pending = new ArrayList<>();
        this.lock = new Object();
    }

    @Override
    public final Object getLock() {
        return this.lock;
    }

    @Override
    public final PlaybackTimeline getFormat() {
        return this.core.timeline;
    }
}
