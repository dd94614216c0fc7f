package util.parser

import util.Util

//Додає "-число" до назв файлів
class WriterSplitFilesByCountClosure(private val fileCount: Int) : (String, Collection<Product>) -> Map<String, List<Product>> {
    override fun invoke(_s: String, items: Collection<Product>) : Map<String, List<Product>> {
        val s = with(Util) { _s.remove(*arrayOf(".xlsx",".xls",".csv")) }
        val chunked = items.chunked(fileCount)
        return chunked.mapIndexed{ i, products -> "$s${if(Util.moreOne(chunked)) "-$i" else ""}" to products }.toMap()
    }
}
