package util.parser

object WriterWriteExcelFileWriteToSheetColumnNameClosure : (String) -> CharSequence {
    override fun invoke(it: String) = it.capitalize()
}
