package r2p

import org.jsoup.nodes.Document
import util.Util
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object R2PComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = links()
        Util.writeFile(links, "r2p.txt")
        Writer().writeXlsx("r2p", Collector { listOf(product(it)) }.collectProducts(links))
    }

    private fun product(link: String): Product {
        val all: Document = Util.getCached(link)
        val specs = mutableMapOf<String, String>()
        specs.putAll(all.select("table.product-features__table tbody tr").toList().filter { it.childrenSize() > 1 }.map { it.child(0).text().trim() to it.child(1).text().trim() })
        val price = mutableListOf<Double>()
        if (Util.exists(all, "meta[property=\"product:price:amount\"][content]")) price.add(Util.contentFirst(all, "meta[property=\"product:price:amount\"][content]").toDouble())
        if (Util.exists(all, "meta[property=\"product:original_price:amount\"][content]")) price.add(Util.contentFirst(all, "meta[property=\"product:original_price:amount\"][content]").toDouble())

        return Product(
            Util.textFirst(all, "h1.product-title"),
            all.select("nav.breadcrumbs a").drop(1).dropLast(1).joinToString("/") { it.text() },
            Util.attrWithPrefix(all.select("span.j-gallery-zoom[data-href]"), "data-href", "https://r2p.com.ua/").joinToString(";"),
            Util.htmlFirst(all, "div[itemprop=\"description\"]", ""),
            (price.maxOrNull() ?: 0.0).toString(),
            (price.minOrNull() ?: 0.0).toString(),
            Util.ownTextFirst(all, "div.product-header__code--filled").trim(),
            "",
            Util.exists(all, "link[itemprop=\"availability\"][href=\"https://schema.org/InStock\"]"),
            specs,
            link
        )
    }

    private fun links(): Collection<String> {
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
                Util.print(l)
                // Walk catalogue pages until one has no product cards
                for (i in 1..100) {
                    Util.print(i)
                    val all = Util.gget(Util.connect("${l}filter/page=$i/").ignoreHttpErrors(true))
                    if (Util.exists(all, "div.catalogCard-title > a")) {
                        addAll(Util.href(all.select("div.catalogCard-title > a"), "https://r2p.com.ua/"))
                    } else break
                }
            }
        }.flatten().distinct()
    }
}
