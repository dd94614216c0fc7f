/*
 * Lists the direct category children of the document's first categories_uk element, dropping text
 * and other nodes.
 */
package unnamed

import org.w3c.dom.Document
import util.Util.toList

object CategoryNodeFilter : (Document) -> List<org.w3c.dom.Node> {
    override fun invoke(xml: Document): List<org.w3c.dom.Node> {
        return xml.getElementsByTagName("categories_uk")
            .item(0)
            .childNodes
            .let { toList(it) }
            .filter { it.nodeName == "category" }
    }
}
