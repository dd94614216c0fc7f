/*
 * Joins the text of a node's image_link children, then its additional_image_link children, into
 * one semicolon-separated string.
 */
package unnamed

import org.w3c.dom.Node
import util.Util

internal object ImageLinks : (Node) -> String {
    override fun invoke(node: Node): String {
        // Linked set drops repeated values but keeps first-seen order.
        val images = linkedSetOf<String>()
        images.addAll(Util.toList(node.childNodes).filter { it.nodeName == "image_link" }.map { it.textContent})
        images.addAll(Util.toList(node.childNodes).filter { it.nodeName == "additional_image_link" }.map { it.textContent})
        return images.joinToString(";")
    }
}
