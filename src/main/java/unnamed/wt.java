/*
 * Forwards e(), g(long) and j() to the delegate given at construction; subclasses may override g
 * and j.
 */
package unnamed;

public abstract class wt implements pk0 {
	public final pk0 a;

	public wt(pk0 delegate) {
		this.a = delegate;
	}

	@Override
	public final boolean e() {
		return this.a.e();
	}

	@Override
	public ok0 g(long time) {
		return this.a.g(time);
	}

	@Override
	public long j() {
		return this.a.j();
	}
}
