/*
 * Joins the trimmed text of a node's direct picture children with semicolons, giving an empty
 * string when there are none.
 */
package unnamed

import util.Util.toList

object PictureUrlJoiner : (org.w3c.dom.Node) -> String {
    override fun invoke(node: org.w3c.dom.Node): String {
        return node.childNodes
            .let { toList(it) }
            .filter { it.nodeName == "picture" }
            .joinToString(";") { it.textContent.trim() }
    }
}
