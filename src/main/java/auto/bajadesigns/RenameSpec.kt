/*
 * Moves a product's spec value from one key to another; the source key must exist, since a missing
 * one makes the !! throw.
 */
package auto.bajadesigns

import util.parser.Product

internal class RenameSpec(private val product: Product) : Function2<String, String, Unit> {
  override fun invoke(from: String, to: String) {
    product.specs[to] = product.specs.remove(from)!!
  }
}
