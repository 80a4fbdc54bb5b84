/*
 * Holds an optional deadline as an absolute System.nanoTime value (flag a, value b) and a timeout
 * in nanoseconds (c); f() throws InterruptedIOException once the thread is interrupted or the
 * deadline has passed.
 */
package unnamed;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

public class wr0 {
	public static final vr0 d = new vr0();
	public boolean a;
	public long b;
	public long c;

	public wr0 a() {
		this.a = false;
		return this;
	}

	public wr0 b() {
		this.c = 0;
		return this;
	}

	public long c() {
		if (this.a) {
			return this.b;
		}
		Failures.fail("No deadline");
		return 0L;
	}

	public wr0 d(long deadline) {
		this.a = true;
		this.b = deadline;
		return this;
	}

	public boolean e() {
		return this.a;
	}

	public void f() throws InterruptedIOException {
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("interrupted");
		}
		// Comparing the difference with zero, not the two times directly, stays correct when
		// nanoTime wraps around.
		if (this.a && this.b - System.nanoTime() <= 0) {
			throw new InterruptedIOException("deadline reached");
		}
	}

	public wr0 g(long duration, TimeUnit timeUnit) {
		if (duration < 0) {
			Failures.g("timeout < 0: ", duration);
			return null;
		} else {
			this.c = timeUnit.toNanos(duration);
			return this;
		}
	}
}
