package rozetka

import java.util.concurrent.CopyOnWriteArraySet

import rozetka.RozetkaComUa.gget
import util.Util.href

class RozetkaComUaCollectLinksSellerClosure(private val list: CopyOnWriteArraySet<String>,
                                            private val start: String,
                                            private val max: Int) : (Int) -> Unit {
    override fun invoke(p1: Int) {
        val elements = gget("$start?page=$p1").select("a.goods-tile__heading")
        list.addAll(elements.href())
        println("Loaded page $p1/$max. Total: ${list.size}")
    }
}
