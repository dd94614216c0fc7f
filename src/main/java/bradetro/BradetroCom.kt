/*
 * Builds a Product for a page link by loading the page through the cache, but leaves every text
 * field empty, availability false and specs empty.
 */
package bradetro

import util.Util
import util.parser.Product

object BradetroCom {
    private fun product(link: String): Product {
        with(Util) { link.getCached() }
        val specs = mutableMapOf<String, String>()
        return Product(
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            "",
            false,
            specs,
            link,
        )
    }
}
