/*
 * Orders products by their category field through compareValues, the natural ordering of that
 * field.
 */
package unnamed

import kotlin.comparisons.compareValues
import util.parser.Product

class ProductCategoryComparator : Comparator<Product> {
    override fun compare(a: Product, b: Product): Int {
        return compareValues(a.category, b.category)
    }
}
