/*
 * Cuts the products into chunks of at most fileCount items each. The key is the file name with any
 * .xlsx, .xls or .csv text removed, plus -index when there is more than one chunk. For example, 5
 * items, fileCount 2 and "a.xlsx" give a-0, a-1 and a-2. Empty input yields an empty map.
 */
package util.parser

import util.Util

//Додає "-число" до назв файлів
class SplitFilesByCount(private val fileCount: Int) : (String, Collection<Product>) -> Map<String, List<Product>> {
    override fun invoke(fileName: String, items: Collection<Product>) : Map<String, List<Product>> {
        val baseName = with(Util) { fileName.remove(".xlsx", ".xls", ".csv") }
        val chunked = items.chunked(fileCount)
        return chunked.mapIndexed{ i, products -> "$baseName${if(Util.moreOne(chunked)) "-$i" else ""}" to products }.toMap()
    }
}
