/*
 * Holds parser settings built on jsoup's escape modes: a charset with a derived category, an
 * escape mode, fixed length limits and a per-thread state slot. setCharset keeps charset and
 * charsetKind in step, and clone calls it so the copy's category is worked out again.
 */
package unnamed;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.jsoup.nodes.Entities;

public final class ParserSettings implements Cloneable {
    public Charset charset;
    /**
     * 1 for US-ASCII, 2 for any charset whose name starts with UTF-, and 3 for all others; it is
     * derived in setCharset.
     */
    public int charsetKind;
    public final int defaultLength;
    public final ThreadLocal localState;
    public final int maxLength;
    public final int minLength;
    public Entities.EscapeMode mode = Entities.EscapeMode.base;
    public final boolean strict;

    public ParserSettings() {
        ThreadLocal threadLocal = new ThreadLocal();
        this.localState = threadLocal;
        this.strict = true;
        this.minLength = 1;
        this.maxLength = 30;
        this.defaultLength = 1;
        setCharset(StandardCharsets.UTF_8);
    }

    public final void setCharset(Charset charset) {
        this.charset = charset;
        String name = charset.name();
        int i = 1;
        // The canonical name is compared case-sensitively: UTF-8 gives 2 and ISO-8859-1 gives 3.
        if (!name.equals("US-ASCII")) {
            if (name.startsWith("UTF-")) {
                i = 2;
            } else {
                i = 3;
            }
        }
        this.charsetKind = i;
    }

    @Override // java.lang.Object
    public final ParserSettings clone() {
        try {
            // The shallow copy shares localState with this object; only charset and mode are
            // looked up again by name.
            Object clone = super.clone();
            ParserSettings parserSettings = (ParserSettings) clone;
            String name = this.charset.name();
            Charset forName = Charset.forName(name);
            parserSettings.setCharset(forName);
            Entities.EscapeMode valueOf = Entities.EscapeMode.valueOf(this.mode.name());
            parserSettings.mode = valueOf;
            return parserSettings;
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }
}
