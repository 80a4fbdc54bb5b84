/*
 * Wraps a timeline in one of two modes fixed by the constructor. Mode 0, built from the timeline
 * alone, changes periods returned by f; mode 1, built with an h90, changes windows returned by m.
 * In each mode the other method simply delegates to super. The tr0 held in mode 0 is one instance
 * that is reused and overwritten on every f call.
 */
package unnamed;

public final class TimelineWrapper extends yt {
    public final int mode;
    public final Object windowHolder;

    public TimelineWrapper(ur0 timeline) {
        super(timeline);
        this.mode = 0;
        this.windowHolder = new tr0();
    }

    @Override
    public sr0 f(int i, sr0 period, boolean z) {
        switch (this.mode) {
            case 0:
                ur0 timeline = this.b;
                sr0 f = timeline.f(i, period, z);
                // Fetches the window at the period's index into the shared holder, at position 0.
                // When that window reports a(), the caller's period fields a through e are copied
                // into the result and g is set to n1.c.
                if (timeline.m(f.c, (tr0) this.windowHolder, 0L).a()) {
                    Object id = period.a;
                    Object uid = period.b;
                    int index = period.c;
                    long duration = period.d;
                    long offset = period.e;
                    f.a = id;
                    f.b = uid;
                    f.c = index;
                    f.d = duration;
                    f.e = offset;
                    f.g = n1.c;
                    f.f = true;
                    return f;
                }
                // f is set to true on both paths.
                f.f = true;
                return f;
            default:
                return super.f(i, period, z);
        }
    }

    public TimelineWrapper(ur0 timeline, h90 mediaItem) {
        super(timeline);
        this.mode = 1;
        this.windowHolder = mediaItem;
    }

    @Override
    public tr0 m(int i, tr0 window, long j) {
        switch (this.mode) {
            case 1:
                // Lets the wrapped timeline fill the window first; the window's b is then replaced
                // with the stored h90.
                super.m(i, window, j);
                e90 config = (window.b = (h90) this.windowHolder).b;
                return window;
            default:
                return super.m(i, window, j);
        }
    }
}
