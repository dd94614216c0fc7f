/*
 * Returns the textContent of the categoryId child found by first; a null lookup throws.
 */
package unnamed

import util.Util.first

object CategoryIdTextMapper : (org.w3c.dom.Node) -> String {
    override fun invoke(it: org.w3c.dom.Node): String {
        return it
            .childNodes
            .first("categoryId")!!
            .textContent
    }
}
