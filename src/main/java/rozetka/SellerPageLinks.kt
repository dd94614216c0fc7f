/*
 * Loads one seller listing page by appending "?page=N" to start and adds the heading links found
 * there to a shared set, which keeps duplicates once.
 */
package rozetka

import java.util.concurrent.CopyOnWriteArraySet

import rozetka.RozetkaComUa.gget
import util.Util.href

class SellerPageLinks(private val list: CopyOnWriteArraySet<String>,
                                            private val start: String,
                                            private val max: Int) : (Int) -> Unit {
    override fun invoke(page: Int) {
        val elements = gget("$start?page=$page").select("a.goods-tile__heading")
        // Links keep their own language prefix here, unlike in CategoryPageLinks.
        list.addAll(elements.href())
        println("Loaded page $page/$max. Total: ${list.size}")
    }
}
