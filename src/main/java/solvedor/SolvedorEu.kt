/*
 * Scrapes a shop's catalogue into an XML product file. main first calls links, which visits each
 * category page and its subcategories and pages through their listings. While doing so it records
 * each item's breadcrumb category in categoriesToItems. main then passes the links to Collector
 * with a function that wraps product's result in a one-item list, and Writer saves the result as
 * solvedor.xml. product reads the shared map, so links must finish before any product call.
 */
package solvedor

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.nodes.Element
import util.Util
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object SolvedorEu {
    // item link -> category
    private val categoriesToItems = mutableMapOf<String, String>()

    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()

        val collector = Collector { it: String -> listOf(product(it)) }
        // links runs to completion before collecting starts, so every link handed to product
        // already has its category entry.
        val items = collector.collectProducts(links)

        Writer().writeXml("solvedor.xml", items)
    }

    fun product(link: String): Product {
        val all: Element = link.gget()

        val specs = mutableMapOf<String, String>()
        // Rows with fewer than two cells are skipped. The first cell becomes the name and the
        // second the value, and a repeated name keeps the later row's value.
        specs.putAll(all.select("table.additional-attributes tbody tr").toList().filter { it.childrenSize() > 1 }.map { Pair(it.child(0).text().trim(), it.child(1).text().trim()) })
        for (element in all.select("script")) {
            // Only the first script that mentions the gallery module produces the product. The
            // parse assumes that script's whole body is one JSON object.
            if (element.html().contains("mage/gallery/gallery")) {
                // gallery JSON: placeholder -> gallery widget -> data[] with "full" image URLs
                val parsed = Gson().fromJson<Map<*, *>>(element.html(), object : TypeToken<Map<*, *>>() {}.type)
                val placeholder = Util.castTo<Map<*, *>>(parsed["[data-gallery-role=gallery-placeholder]"])
                val gallery = Util.castTo<Map<*, *>>(placeholder["mage/gallery/gallery"])
                val dataList = Util.castTo<Iterable<*>>(gallery["data"])

                // Every gallery entry must be a map. Its full image URLs are joined by semicolons,
                // so two images give "a.jpg;b.jpg".
                val images = dataList.map { Util.castTo<String>((it as Map<*, *>)["full"]) }

                // The !! throws if this link was never recorded while listings were scanned.
                return Product(
                    all.textFirst("span[itemprop=\"name\"]"),
                    categoriesToItems[link]!!,
                    images.joinToString(";"),
                    all.htmlFirst("div#description", ""),
                    "",
                    "",
                    all.selectFirst("form[data-product-sku]")!!.attr("data-product-sku"),
                    "",
                    all.exists("td[data-th=\"Stock\"] > span.in-stock"),
                    specs,
                    link
                )
            }
        }
        // Reached when no script on the page carries the gallery configuration, so a page without
        // it yields no product.
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }


    private fun links(): Collection<String> {
        val categories = listOf(
            "https://www.solvedor.eu/categories/rx-scanners-receivers-software.html",
            "https://www.solvedor.eu/categories/trx-transceivers-cb.html",
            "https://www.solvedor.eu/categories/trx-transceivers-marine.html",
            "https://www.solvedor.eu/categories/trx-transceivers-pmr.html",
            "https://www.solvedor.eu/categories/trx-transceivers-ham.html",
            "https://www.solvedor.eu/categories/trx-transceivers-professional.html",
            "https://www.solvedor.eu/categories/trx-transceivers-airband.html",
            "https://www.solvedor.eu/categories/trx-paging-systems.html",
            "https://www.solvedor.eu/categories/trx-rx-accessories.html",
            "https://www.solvedor.eu/categories/trx-rx-spare-parts.html",
            "https://www.solvedor.eu/categories/action-camera-systems.html",
            "https://www.solvedor.eu/categories/automotive-navigation.html",
            "https://www.solvedor.eu/categories/books.html",
            "https://www.solvedor.eu/categories/satellite-tv-and-web-products-by-glomex.html",
            "https://www.solvedor.eu/categories/dvb-t-antennas-glomex.html",
            "https://www.solvedor.eu/categories/dvb-t-digital-tv-products.html",
            "https://www.solvedor.eu/categories/gps-locator-anti-theft-devices.html",
            "https://www.solvedor.eu/categories/motor-rider-ski-communications.html",
            "https://www.solvedor.eu/categories/telecom-and-gsm.html",
            "https://www.solvedor.eu/categories/travel-center-specials.html",
            "https://www.solvedor.eu/categories/safety-products.html",
            "https://www.solvedor.eu/categories/batteries.html",
            "https://www.solvedor.eu/categories/perpetual-glass-products.html",
            "https://www.solvedor.eu/categories/flyback-transformers.html",
            "https://www.solvedor.eu/categories/tools.html",
            "https://www.solvedor.eu/categories/stock-clearance.html",
            "https://www.solvedor.eu/categories/sales-promotion-products.html",
            "https://www.solvedor.eu/categories/discontinued-products.html"
        )
        // Category pages expand to their children, and duplicates are removed before and after
        // expanding to items. An item listed in two categories is therefore fetched and written
        // once.
        return categories.map { linksChildren(it) }.flatten().distinct().map { linksItems(it) }.flatten().distinct()
    }

    private fun linksChildren(link: String): Collection<String> {
        val all: Element = link.gget()
        // A page showing subcategory tiles is replaced by the tile links. Otherwise the page
        // itself is treated as a product listing.
        return if (all.exists("div.tegels div.tegel > a")) {
            all.select("div.tegels div.tegel > a").href("https://www.solvedor.eu/")
        } else listOf(link)
    }

    private fun linksItems(link: String): Collection<String> {
        val res = mutableListOf<String>()
        println(link)
        // Fetches at most 100 pages and stops at the first page without item links. A category
        // with three full pages costs four fetches, the fourth ending the loop.
        for (i in 1..100) {
            println(i)
            val all = "$link?p=$i".gget()
            if (!all.exists("a.product-item-link")) break
            val items = all.select("a.product-item-link").href("https://www.solvedor.eu/")
            // Blank crumbs are dropped before joining, so crumbs "Home", "", "Tools" give
            // "Home/Tools".
            val category = all.select("div.breadcrumbs ul.items > li > *").eachText().filterNotBlank().joinToString("/")

            items.forEach {
                categoriesToItems[it] = category
            }
            res.addAll(items)
        }
        return res
    }
}
