package unnamed;

import java.util.LinkedHashMap;

/**
 * A parsed source request line: the URL before the first directive, the method ("GET" unless a
 * post directive is given), the post body or null, the headers and the other directives.
 */
public final class ParsedScript {
    public final String url;
    public final String method;
    public final String body;
    public final LinkedHashMap headers;
    public final LinkedHashMap options;

    public ParsedScript(String url, String method, String body, LinkedHashMap headers, LinkedHashMap options) {
        this.url = url;
        this.method = method;
        this.body = body;
        this.headers = headers;
        this.options = options;
    }
}
