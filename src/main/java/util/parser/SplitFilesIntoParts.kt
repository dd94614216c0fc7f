/*
 * Splits the products into exactly parts slices of near-equal size through Util.split, named like
 * the count-based splitter. For example, 5 items in 2 parts give sizes 2 and 3, as a-0 and a-1.
 * With parts = 1 there is no suffix.
 */
package util.parser

import util.Util

//Ділить однакові файли
class SplitFilesIntoParts(private val parts: Int) : (String, Collection<Product>) -> Map<String, List<Product>> {
    override fun invoke(fileName: String, items: Collection<Product>): Map<String, List<Product>> {
        val baseName = with(Util) { fileName.remove(".xlsx", ".xls", ".csv") }
        val chunked = with(Util) { items.split(parts) }
        return chunked.mapIndexed { i, products -> "$baseName${if(Util.moreOne(chunked)) "-$i" else ""}" to products }.toMap()
    }
}
