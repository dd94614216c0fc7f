package util.parser

import org.apache.commons.text.StringEscapeUtils

object WriterWriteCsvClosure : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = StringEscapeUtils.escapeCsv(it)
}
