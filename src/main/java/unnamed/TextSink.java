package unnamed;

/** Writes the head and the tail of each node while a document is walked (jsoup's outer-HTML visitor). */
public interface TextSink {
    void writeTo(TextNode node, int depth);

    void writeNode(TextNode node, int depth);
}
