/*
 * Groups products into keys of the form folder plus the last slash segment of each category,
 * ignoring fileName; for example, folder "out" and category "Auto/Lights" give "out/Lights".
 */
package util.parser

import kotlin.text.substringAfterLast

class SplitByLastCategory(private val folder: String) : (String, Collection<Product>) -> Map<String, List<Product>> {
    override fun invoke(fileName: String, products: Collection<Product>): Map<String, List<Product>> {
        return products.groupBy { "$folder/${it.category.substringAfterLast('/')}" } }
}
