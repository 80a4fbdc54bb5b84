/*
 * Renames one document through the Storage Access Framework, packaged as a Kotlin function of the
 * new display name. invoke passes that name and the host session's activity content resolver to
 * DocumentsContract.renameDocument, and rethrows any failure unchecked.
 */
package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

import kotlin.jvm.functions.Function1;

public final class DocumentRenamer implements Function1 {
    public final ExportSession host;
    public final Uri uri;

    public DocumentRenamer(ExportSession exportHandler, Uri uri) {
        this.host = exportHandler;
        this.uri = uri;
    }

    @Override
    public final Object invoke(Object displayName) {
        try {
            // Returns true when renameDocument yields a Uri, and false when it returns null.
            return DocumentsContract.renameDocument(this.host.activity.getContentResolver(), this.uri, (String) displayName) != null;
        } catch (Throwable t) {
            // Checked exceptions pass through undeclared, because invoke cannot declare them.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
