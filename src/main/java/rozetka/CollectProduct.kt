/*
 * Hands a string straight to RozetkaComUa.collectProduct and returns the products it gives back.
 */
package rozetka

import util.parser.Product

object CollectProduct : (String) -> Collection<Product> {
    override fun invoke(p1: String): Collection<Product> {
        return RozetkaComUa.collectProduct(p1)
    }
}
