package util.parser

import util.Util

//Ділить однакові файли
class WriterSplitFilesIntoPartsClosure(private val parts: Int) : (String, Collection<Product>) -> Map<String, List<Product>> {
    override fun invoke(_s: String, items: Collection<Product>): Map<String, List<Product>> {
        val s = with(Util) { _s.remove(*arrayOf(".xlsx",".xls",".csv")) }
        val chunked = with(Util) { items.split(parts) }
        return chunked.mapIndexed { i, products -> "$s${if(Util.moreOne(chunked)) "-$i" else ""}" to products }.toMap()
    }
}
