/*
 * Function object that maps a Product to its sku string.
 */
package unnamed

import util.parser.Product

object ProductSkuMapper : (Product) -> String {
    override fun invoke(product: Product): String = product.sku
}
