package util.parser

object WriterAvailableTransformClosure : (Boolean) -> String {
    override fun invoke(it: Boolean) = if(it)"+" else "-"
}
