/*
 * Loads one numbered listing page, collects the product-tile heading links on it, aligns each
 * link's language prefix with start, and adds them to a shared concurrent set, so duplicates
 * across pages are kept once; max only feeds the progress message.
 */
package rozetka

import java.util.concurrent.CopyOnWriteArraySet

import rozetka.RozetkaComUa.gget
import util.Util.href

class CategoryPageLinks(private val list: CopyOnWriteArraySet<String>,
                        private val template: String,
                        private val max: Int,
                        private val start: String) : (Int) -> Unit {
    override fun invoke(page: Int) {
        // Every "@page" in the template becomes the page number, e.g. a template ending
        // "page=@page/" with page 3 ends "page=3/".
        val elements = gget(template.replace("@page", "$page")).select("a.goods-tile__heading")
        list.addAll(elements.href()
            .map {
                // Bring each link to the same language prefix as the start URL
                when {
                    // The first two branches leave the link alone when it and start agree on
                    // having the prefix.
                    start.contains(".ua/ua/").and(it.contains(".ua/ua/")) -> it
                    start.contains(".ua/ua/").not().and(it.contains(".ua/ua/").not()) -> it
                    // For example, "site.com.ua/item" becomes "site.com.ua/ua/item" when start is
                    // Ukrainian.
                    start.contains(".ua/ua/") -> it.replace(".ua/", ".ua/ua/")
                    start.contains(".ua/ua/").not() -> it.replace(".ua/ua/", ".ua/")
                    else -> it
                }
            })
        println("Loaded page $page/$max. Total: ${list.size}")
    }
}
