/*
 * Returns a product's "Brand" spec value, or an empty string when none exists.
 */
package util.parser

object BrandVendor : (Product) -> String {
    override fun invoke(it: Product): String = it.specs.getOrDefault("Brand", "")
}
