/*
 * Immutable record of a Uri together with a long offset and an int index.
 */
package unnamed;

import android.net.Uri;

public final class UriSegment {
	public final Uri uri;
	public final long offset;
	public final int index;

	public UriSegment(Uri uri, long offset, int index) {
		this.uri = uri;
		this.offset = offset;
		this.index = index;
	}
}
