/*
 * Caches the long value of signal.b() in a volatile field, read once at construction and again on
 * each refresh().
 */
package unnamed;

public final class CachedLongHolder {
	public final ku signal;
	public volatile long value;

	public CachedLongHolder() {
		a30 signal = new a30(7);
		this.signal = signal;
		this.value = ((Number) ((a30) this.signal).b()).longValue();
	}

	public final void refresh() {
		this.value = ((Number) this.signal.b()).longValue();
	}
}
