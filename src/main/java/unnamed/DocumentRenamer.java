package unnamed;

import android.net.Uri;
import android.provider.DocumentsContract;

public final class DocumentRenamer implements ActivationSource {
    public final ExportHandler host;
    public final Uri uri;

    public DocumentRenamer(ExportHandler exportHandler, Uri uri) {
        this.host = exportHandler;
        this.uri = uri;
    }

    @Override
    public final Object rename(Object displayName) {
        try {
            return DocumentsContract.renameDocument(this.host.activity.getContentResolver(), this.uri, (String) displayName) != null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
