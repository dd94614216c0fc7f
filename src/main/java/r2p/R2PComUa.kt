/*
 * Scrapes the r2p.com.ua catalogue. main first collects product links by paging through a fixed
 * set of category URLs and saves them to a text file. It then parses each link into a Product and
 * writes the results to an xlsx sheet. product reads a cached page and uses CSS selectors to pull
 * out the title, breadcrumb path, image URLs, description, prices, code, stock flag and a spec
 * table.
 */
package r2p

import org.jsoup.nodes.Document
import util.Util
import util.Util.attrWithPrefix
import util.Util.connect
import util.Util.contentFirst
import util.Util.exists
import util.Util.gget
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.ownTextFirst
import util.Util.print
import util.Util.textFirst
import util.Util.writeFile
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object R2PComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()
        links.writeFile("r2p.txt")
        Writer().writeXlsx("r2p", Collector { it: String -> listOf(product(it)) }.collectProducts(links))
    }

    private fun product(link: String): Product {
        val all: Document = link.getCached()
        val specs = mutableMapOf<String, String>()
        // Spec rows with fewer than two cells are skipped. The first cell is the key and the
        // second the value, and a repeated key keeps its last value.
        specs.putAll(all.select("table.product-features__table tbody tr").toList().filter { it.childrenSize() > 1 }.map { it.child(0).text().trim() to it.child(1).text().trim() })
        val price = mutableListOf<Double>()
        if (all.exists("meta[property=\"product:price:amount\"][content]")) price.add(all.contentFirst("meta[property=\"product:price:amount\"][content]").toDouble())
        if (all.exists("meta[property=\"product:original_price:amount\"][content]")) price.add(all.contentFirst("meta[property=\"product:original_price:amount\"][content]").toDouble())

        // The larger price comes first. For example, amounts 900 and 1000 give "1000.0" then
        // "900.0", a single price fills both fields, and none gives "0.0". The breadcrumb path
        // drops the first and last links, so links X, A, B, Y give "A/B".
        return Product(
            all.textFirst("h1.product-title"),
            all.select("nav.breadcrumbs a").drop(1).dropLast(1).joinToString("/") { it.text() },
            all.select("span.j-gallery-zoom[data-href]").attrWithPrefix("data-href", "https://r2p.com.ua/").joinToString(";"),
            all.htmlFirst("div[itemprop=\"description\"]", ""),
            (price.maxOrNull() ?: 0.0).toString(),
            (price.minOrNull() ?: 0.0).toString(),
            all.ownTextFirst("div.product-header__code--filled").trim(),
            "",
            all.exists("link[itemprop=\"availability\"][href=\"https://schema.org/InStock\"]"),
            specs,
            link
        )
    }

    private fun links(): Collection<String> {
        // Links from all categories are flattened into one list, and duplicates are removed with
        // their first occurrence kept.
        return listOf(
            "https://r2p.com.ua/kompiutery-ta-komplektuiuchi/",
            "https://r2p.com.ua/foto-video-audio/",
            "https://r2p.com.ua/smartfony-planshety-ta-aksesuary/",
            "https://r2p.com.ua/smart-hodynnyky/",
            "https://r2p.com.ua/konsoli-ta-aksesuary/",
            "https://r2p.com.ua/kvadrokoptery-ta-aksesuary/",
            "https://r2p.com.ua/heneratory/",
            "https://r2p.com.ua/pobutova-tekhnika/",
            "https://r2p.com.ua/elektrosamokaty/",
        ).map { l ->
            ArrayList<String>().apply {
                l.print()
                // Walk catalogue pages until one has no product cards
                for (i in 1..100) {
                    i.print()
                    // HTTP error pages are parsed instead of throwing, so an error page without
                    // cards ends that category.
                    val all = "${l}filter/page=$i/".connect().ignoreHttpErrors(true).gget()
                    // Each category stops at its first page with no card links, or after 100
                    // pages.
                    if (all.exists("div.catalogCard-title > a")) {
                        addAll(all.select("div.catalogCard-title > a").href("https://r2p.com.ua/"))
                    } else break
                }
            }
        }.flatten().distinct()
    }
}
