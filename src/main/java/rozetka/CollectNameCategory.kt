/*
 * Runs RozetkaComUa.collectNameCategory for one link, then prints a shared counter against the
 * links count, e.g. "3/10", after each result.
 */
package rozetka

import java.util.concurrent.atomic.AtomicInteger

import util.Util

class CollectNameCategory(private val i: AtomicInteger,
                                           private val links: List<String>) : (String) -> Map<String, String> {
    override fun invoke(p1: String): Map<String, String> {
        return RozetkaComUa.collectNameCategory(p1).also { with(Util) { "${i.incrementAndGet()}/${links.size}".print() } }
    }
}
