/*
 * Splits a combined car string into its parts at each "||".
 */
package util

internal object SplitCar : (String) -> List<String> {
    override fun invoke(it: String): List<String> = it.split("||")
}
