package unnamed;

/**
 * The short-drama daily quota the server reports: VIP flag, episodes used, the daily limit and
 * what remains (-1 when the server leaves limit or remaining out).
 */
public final class ActivationLog {
    public final boolean vip;
    public final int used;
    public final int limit;
    public final int remaining;

    public ActivationLog(boolean vip, int used, int limit, int remaining) {
        this.vip = vip;
        this.used = used;
        this.limit = limit;
        this.remaining = remaining;
    }
}
