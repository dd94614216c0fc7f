/*
 * Loads the given catalog page number and returns the product anchors' hrefs, printing how many
 * were found.
 */
package auto.bajadesigns

import util.Util

internal object CatalogPageLinks : Function1<Int, List<String>> {
  override fun invoke(it: Int): List<String> =
    with(Util) {
      "https://www.bajadesigns.com/products/?page=$it".gget().select("div.bc-product-ajax-results section > a").href()
    }
      .apply {
        with(Util) { size.print() }
      }
}
