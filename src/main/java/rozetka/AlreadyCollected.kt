/*
 * Predicate that is true when any product in res has a link equal to the given string; each call
 * scans the whole list.
 */
package rozetka

import util.parser.Product

class AlreadyCollected(private val res: List<Product>) : (String?) -> Boolean {
    override fun invoke(p1: String?): Boolean {
        return res.any { it.link == p1 }
    }
}
