/*
 * Reads product links from compx.txt, builds one Product per link from cached HTML pages, and
 * writes them to a compx spreadsheet. main passes each link through a Collector to product, which
 * scrapes title, category, images, price, id, stock and specs.
 */
package compx

import util.Util
import util.Util.attrWithPrefix
import util.Util.href
import util.Util.joinToString
import util.Util.parseHtml
import util.Util.remove
import util.Util.substringAfter
import util.Util.textFirst
import util.Util.toMutableMap
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object CompxUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = Util.readLines("compx.txt")
        // Each link yields a one-item list, so every link gives exactly one product.
        val collector = Collector { it: String -> listOf(product(it)) }
        collector.log = false
        Writer().writeXlsx("compx", collector.collectProductsAsync(links))
    }

    private fun links(): Collection<String> {
        val res = mutableSetOf<String>()
        for (i in 1..39) {
            // Listing pages video1 to video39 are read; the set drops repeated links.
            res += Util.readString("cache/video$i").parseHtml()
                .select("div.item__body > a").href()
        }
        return res
    }

    private fun product(link: String) : Product {
        // cached pages are stored under the last path segment of the link
        val all = Util.readString("cache/${link.trim('/').substringAfterLast('/')}").parseHtml()
        val title = all.textFirst("h1.product__title")
        // The first breadcrumb is skipped, so "Home > Audio > Speakers" becomes "Audio/Speakers".
        val category = all.select("ul.breadcrumbs__list a").drop(1).joinToString("/") { it.text() }
        val images = all.select("div.product__gallery-main-slider-item figure").attrWithPrefix("style")
            .map { it.substringAfter("url('").substringBefore("')") }.joinToString(';')
        // "1 299 ₴" becomes "1299".
        val price = all.textFirst("p.product__price", "").trim('₴').remove(' ')

        val id = all.textFirst("p.product__id").substringAfter(':').trim()
        val inStock = all.html().contains(""""availability": "https://schema.org/InStock"""")
        val specs = all.select("div.product__specs-table tr").toList()
            .filter { it.childrenSize() > 1 }.map { Pair(it.child(0).text().trim(), it.child(1).text().trim()) }.toMutableMap()

        return Product(title, category,images, "", price, "",
            id, "", inStock, specs, link)
    }
}
