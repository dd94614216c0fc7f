/*
 * Maps an XML node to its category_id text via textFirst; a null result throws.
 */
package unnamed

import util.Util.textFirst

object CategoryIdReader : (org.w3c.dom.Node) -> String {
    override fun invoke(node: org.w3c.dom.Node): String {
        return node.childNodes.textFirst("category_id")!!
    }
}
