package unnamed;

import java.util.function.Supplier;

import kotlin.Pair;

import okhttp3.OkHttpClient;

/**
 * The state shared by every range download: the client, a nanosecond clock, the overall deadline
 * for one range, and the host that last served a range with the clock value it stops counting at.
 */
public final class VideoDownloader {
    public final OkHttpClient client;
    public final Supplier<Long> clock = System::nanoTime;
    public final long timeoutMillis = 30000L;
    public volatile Pair cached;

    public VideoDownloader(OkHttpClient client) {
        this.client = client;
    }
}
