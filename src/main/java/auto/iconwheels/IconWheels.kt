/*
 * Scrapes wheel product pages. main reads page URLs from icon.txt, gathers distinct spec-button
 * links from each cached page, builds one Product per link via product, and writes them all to an
 * xlsx sheet. product turns every spec table on a page into a map keyed by part number, then keeps
 * only the row that matches the page's own part number.
 */
package auto.iconwheels

import util.CarUtil.setCarImages
import util.CarUtil.setSeries
import util.Util
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.textFirst
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object IconWheels {

  @JvmStatic
  fun main(args: Array<String>) {
    val hrefs = Util.readLines("icon.txt")
        .map {
          val elements = it.getCached()
              .select("div.wheel-spec-panel a.wheel-spec-btn")
          elements.href("https://www.iconvehicledynamics.com")
        }
    // A link found on several pages is kept once.
    val links = hrefs.flatten().distinct()

    val products = Collector { it: String -> listOf(product(it)) }.collectProducts(links)
    Writer().forCars().writeXlsx("icon-raw", products)
  }

  fun product(link: String): Product {
    val all = link.getCached()
    val specsBySku = mutableMapOf<String, MutableMap<String, String>>()

    all.select("div.wheel-spec-panel").forEach { panel ->
      val headers = panel.select(":root thead th")
          .mapIndexed { index, element -> element.text() to index }
          .toMap()
      // Throws if a table has no "Part Number" column.
      val skuIndex = headers["Part Number"]!!
      panel.select(":root tbody tr").forEach { row ->
        val sku = row.child(skuIndex).text()
        // Each row becomes column title to cell text; a repeated part number overwrites the
        // earlier row.
        specsBySku[sku] = headers
            .mapValues { (_, index) -> row.child(index).text() }
            .toMutableMap()
        // Price is dropped from the specs because it comes from the sale span instead.
        specsBySku[row.child(skuIndex).text()]!!.remove("Price")
      }
    }

    return Product(
        "",
        "",
        "",
        all.htmlFirst("div.details-overview > div"),
        all.textFirst("div.price > span.sale"),
        "",
        all.textFirst("div.part-number > span.content"),
        "",
        false,
        specsBySku[all.textFirst("div.part-number > span.content")]!!,
        link,
    )
        .apply { setSeries(all.textFirst("span.breadcrumb-current").substringBefore(" /")) }
        .apply { setCarImages(all.select("div.images a").map { it.href() }) }
  }
}
