package util.parser

object WriterDefaultSplitFilesClosure : (String, Collection<Product>) -> Map<String, Collection<Product>> {
    override fun invoke(name: String, list: Collection<Product>) = mapOf(name to list)
}
