/*
 * Keeps the last two characters of the year, so 2019 gives "19".
 */
package util

internal object TwoDigitYear : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence = it.toString().takeLast(2)
}
