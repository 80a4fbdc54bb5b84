package unnamed;

import android.content.ContentResolver;
import android.net.Uri;

import kotlin.jvm.functions.Function0;

/**
 * Opens a picked document for reading each time it is invoked; null when the provider gives no
 * stream. Kind 0 serves the book picker, kind 1 the font import.
 */
public final class UriStreamOpener implements Function0 {
    public final ContentResolver resolver;
    public final Uri uri;
    public final int kind;

    public UriStreamOpener(ContentResolver resolver, Uri uri, int kind) {
        this.resolver = resolver;
        this.uri = uri;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        try {
            return this.resolver.openInputStream(this.uri);
        } catch (Exception e) {
            throw ObjectUtils.<RuntimeException>sneaky(e);
        }
    }
}
