package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import kotlin.jvm.functions.Function0;

/**
 * Opens a picked document for a copy helper; a provider that cannot open it gives null. The kind
 * is not stored: 1 is the only one built.
 */
public final class StreamProvider implements Function0 {
    public final ContentResolver resolver;
    public final Uri uri;

    public StreamProvider(ContentResolver resolver, Uri uri, int kind) {
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public final Object invoke() {
        try {
            return this.resolver.openInputStream(this.uri);
        } catch (java.io.FileNotFoundException e) {
            return null;
        }
    }
}
