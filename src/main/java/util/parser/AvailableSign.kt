/*
 * Maps an availability flag to a sign: true gives "+", false gives "-".
 */
package util.parser

object AvailableSign : (Boolean) -> String {
    override fun invoke(it: Boolean) = if(it)"+" else "-"
}
