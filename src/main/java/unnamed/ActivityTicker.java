package unnamed;

import android.os.SystemClock;

import kotlin.jvm.functions.Function0;

/**
 * When the LAN transfer session last saw upload activity; the status reports the time since then
 * as inactiveMillis.
 */
public final class ActivityTicker {
    public final Function0 clock;
    public volatile long lastActivity;

    public ActivityTicker() {
        this.clock = () -> SystemClock.elapsedRealtime();
        this.lastActivity = ((Number) clock.invoke()).longValue();
    }

    public final void tick() {
        this.lastActivity = ((Number) clock.invoke()).longValue();
    }
}
