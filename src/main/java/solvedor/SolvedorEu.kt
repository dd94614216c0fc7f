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
        val items = collector.collectProducts(links)

        Writer().writeXml("solvedor.xml", items)
    }

    fun product(link: String): Product {
        val all: Element = link.gget()

        val specs = mutableMapOf<String, String>()
        val map = specs
        val elements = all.select("table.additional-attributes tbody tr")
        val filtered = elements.toList().filter { it.childrenSize() > 1 }
        val destination = filtered.map { it ->
            val s1 = it.child(0).text().trim()
            val s2 = it.child(1).text().trim()
            Pair(s1, s2)
        }
        map.putAll(destination)
        val util = Util
        val util1 = Util
        val util2 = Util
        val util3 = Util
        val elements1 = all.select("script")
        for (element in elements1) {
            val s = element.html()
            if (s.contains("mage/gallery/gallery")) {
                val s1 = element.html()
                // gallery JSON: placeholder -> gallery widget -> data[] with "full" image URLs
                val parsed = Gson().fromJson<Map<*, *>>(s1, object : TypeToken<Map<*, *>>() {}.type) as Map<*, *>
                val placeholder = util.castTo(parsed.get("[data-gallery-role=gallery-placeholder]")) as Map<*, *>
                val gallery = util1.castTo(placeholder.get("mage/gallery/gallery")) as Map<*, *>
                val dataList = util3.castTo(gallery.get("data")) as Iterable<*>

                val images = dataList.map { util2.castTo((it as Map<*, *>).get("full")) as String }

                val s2 = all.textFirst("span[itemprop=\"name\"]")
                val s3 = categoriesToItems[link]!!
                val s4 = images.joinToString(";")
                val s5 = all.htmlFirst("div#description", "")
                val element2 = all.selectFirst("form[data-product-sku]")!!
                val s6 = element2.attr("data-product-sku")
                return Product(
                    s2,
                    s3,
                    s4,  /*images*/
                    s5,
                    "",
                    "",
                    s6,
                    "",
                    all.exists("td[data-th=\"Stock\"] > span.in-stock"),
                    specs,
                    link
                )
            }
        }
        throw NoSuchElementException("Collection contains no element matching the predicate.")
    }


    private fun links(): Collection<String> {
        val ss = listOf(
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
        val destination = ss.map { linksChildren(it) }
        val flatten = destination.flatten().distinct()
        val destination1 = flatten.map { linksItems(it) }
        return destination1.flatten().distinct()
    }

    private fun linksChildren(link: String): Collection<String> {
        val all: Element = link.gget()
        return if (all.exists("div.tegels div.tegel > a")) {
            val util = Util
            val elements = all.select("div.tegels div.tegel > a")
            elements.href("https://www.solvedor.eu/")
        } else listOf(link)
    }

    private fun linksItems(link: String): Collection<String> {
        val res = mutableListOf<String>()
        println(link)
        for (i in 1..100) {
            println(i)
            val all = "$link?p=$i".gget()
            if (!all.exists("a.product-item-link")) break
            val util = Util
            val elements = all.select("a.product-item-link")
            val items = elements.href("https://www.solvedor.eu/")
            val util1 = Util
            val list = all.select("div.breadcrumbs ul.items > li > *").eachText()
            val category = list.filterNotBlank().joinToString("/")

            items.forEach {
                categoriesToItems[it] = category
            }
            res.addAll(items)
        }
        return res
    }
}
