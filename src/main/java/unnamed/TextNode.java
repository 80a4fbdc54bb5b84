package unnamed;

import java.io.IOException;

/** A document node that writes its own outer HTML (jsoup Node's package-private outerHtmlHead/Tail). */
public interface TextNode {
    String nodeName();

    void writeHead(Appendable out, int depth, ParserSettings settings) throws IOException;

    void writeTail(Appendable out, int depth, ParserSettings settings) throws IOException;
}
