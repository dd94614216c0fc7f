/*
 * Escapes a value as a CSV field using Commons Text escapeCsv.
 */
package util.parser

import org.apache.commons.text.StringEscapeUtils

object CsvEscape : (String) -> CharSequence {
    override fun invoke(it: String): CharSequence = StringEscapeUtils.escapeCsv(it)
}
