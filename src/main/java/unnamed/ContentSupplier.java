/*
 * Deferred call that, each time it is invoked, asks the source's font utilities for a list built
 * from the request's font family and the current keys.
 */
package unnamed;

import java.util.List;

public final class ContentSupplier extends LambdaBase implements CancelSignal {
    public final FontSource source;
    public final FontKeys keys;
    public final FontParams params;

    public ContentSupplier(FontSource fontSource, FontKeys fontKeys, FontParams fontParams) {
        super(0);
        this.source = fontSource;
        this.keys = fontKeys;
        this.params = fontParams;
    }

    @Override
    public final Object invoke() {
        FontUtils fontUtils = this.source.fontUtils;
        // Keys are read on every invoke rather than at construction, so later changes to the key
        // set are picked up.
        List keyList = this.keys.getKeys();
        return fontUtils.buildList(this.params.request.family, keyList);
    }
}
