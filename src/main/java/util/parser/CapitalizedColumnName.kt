/*
 * Function object returning a column name with its first character upper-cased.
 */
package util.parser

object CapitalizedColumnName : (String) -> CharSequence {
    override fun invoke(it: String) = it.capitalize()
}
