/*
 * Opens the file a URI points to with the given options, failing with OpenException or
 * ParserException.
 */
package unnamed;

import android.net.Uri;

public interface UriFileOpener {
    OpenedFile openFile(Uri uri, OpenOptions options) throws OpenException, ParserException;
}
