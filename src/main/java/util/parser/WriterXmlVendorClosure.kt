package util.parser

object WriterXmlVendorClosure : (Product) -> String {
    override fun invoke(it: Product): String = it.specs.getOrDefault("Brand", "")
}
