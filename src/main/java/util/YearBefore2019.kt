/*
 * True when the text before "||" parses to a year below 2019; non-numeric prefixes throw.
 */
package util

object YearBefore2019 : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        return key.substringBefore("||").toInt() < 2019
    }

}
