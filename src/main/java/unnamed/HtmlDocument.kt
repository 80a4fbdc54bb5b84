package unnamed

import java.util.IdentityHashMap
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node

/**
 * A parsed HTML document and the handles a source script holds into it. Element handles index
 * [elements] and one element always gets the same handle; node handles index [nodes], which starts
 * with the document itself and grows as children are listed.
 */
class HtmlDocument(document: Document) {
    val root: Element = document
    val nodes: MutableList<Node> = mutableListOf(document)
    val elements: MutableList<Element> = mutableListOf()
    private val elementKeys = IdentityHashMap<Element, Int>()

    fun nodeKey(element: Element): Int = elementKeys.getOrPut(element) {
        elements.add(element)
        elements.size - 1
    }
}
