/*
 * Scrapes product data from valvatra.com.ua into an xlsx workbook named valvatra. main reads
 * product URLs from med.txt, turns each into one Product through a Collector, and hands the
 * results to Writer. links gathers product URLs by walking the category tree with linksCategory
 * and then paging through each leaf category. product pulls fields from each page, some through
 * CSS selectors and some from quoted JSON text in the raw HTML.
 */
package valvatra

import util.Util
import util.Util.attrWithPrefix
import util.Util.connect
import util.Util.exists
import util.Util.gget
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.print
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ValvatraComUa {
    @JvmStatic
    fun main(args: Array<String>) {
        val links = Util.readLines("med.txt")
        val collector = Collector { it: String -> listOf(product(it)) }
        Writer().writeXlsx("valvatra", collector.collectProducts(links))
    }

    private fun links(): Collection<String> {
        val categories = arrayOf("https://valvatra.com.ua/stomatologiceskoe-oborudovanie",
        "https://valvatra.com.ua/stomatologiceskie-materialy-i-instrumenty",
        "https://valvatra.com.ua/oborudovanie-dly-obsei-meditiny",
        "https://valvatra.com.ua/zubotekniceskoe-oborudovanie-i-materialy",
        "https://valvatra.com.ua/kirurgiceskay-stomatologiy",
        "https://valvatra.com.ua/servis-i-zapcasti").toList()
            .flatMap { linksCategory(it) }



        return categories.flatMap { category ->
           val res = mutableListOf<String>()
            category.print()

            // At most 150 pages are read per category; the loop stops at the first page without
            // product title links, so a three-page category costs four requests.
            for (i in 1..150) {
                i.print()
                val all = "$category?page=$i".connect().cookie("language", "ru-ru").gget(true)
                if (!all.exists("div.product-description > h4 > a")) break
                res.addAll(all.select("div.product-description > h4 > a").href())

            }
            res
        }.distinct()
    }

    private fun product(link: String) : Product {
        val all = link.connect().cookie("language", "ru-ru").getCached()
        val specs = mutableMapOf<String, String>()
        // Only rows with two or more cells become specs, keyed by the first cell; a repeated key
        // keeps the later row's value.
        specs += all.select("table.product-info tbody tr").toList()
            .filter { it.childrenSize() > 1 }.map { Pair(it.child(0).text().trim(), it.child(1).text().trim()) }
        val title = all.textFirst("h1.page-title").print()
        // The first and last breadcrumb links are dropped, so Home > Equipment > Units > Item
        // gives "Equipment/Units".
        val category = all.select("ul.breadcrumb a").drop(1).dropLast(1).joinToString("/") { it.text() }.print()
        val images = all.select("div.product-images img[data-zoom-image]").attrWithPrefix("data-zoom-image")
            .distinct().joinToString(";")
        val description = all.htmlFirst("div#tab-description", "")

        // Price is the text between `"price": "` and the next quote, or empty when that marker is
        // absent.
        val price = all.html().takeIf { """"price": """" in it }?.substringAfter(""""price": """")
            ?.substringBefore('"').orEmpty()

        val id = all.html().substringAfter(""""model": """", "").substringBefore('"')
        // Stock is true only when this exact availability string appears in the HTML.
        val inStock = all.html().contains(""""availability": "http://schema.org/InStock"""")
        return Product(title, category,images, description, price, "",
            id, "", inStock, specs, link)
    }

    // descends into subcategories until pages without further subcategories are reached
    private fun linksCategory(link: String) : Collection<String> {
        val all = link.gget()
        link.print()
        // Each subcategory link is followed recursively, so only leaf category URLs are returned.
        return if (all.exists("div.subcategory-image > a")) {
            all.select("div.subcategory-image > a").href(domain = "https://valvatra.com.ua/")
                .flatMap { linksCategory(it) }
        } else listOf(link)
    }
}
