/*
 * Sorts spec column names alphabetically, except that image columns go last, ordered among
 * themselves by their trailing number.
 */
package util.parser

import kotlin.comparisons.compareValues

object SpecColumnComparator : (String, String) -> Int {
    override fun invoke(o1: String, o2: String): Int {
        return when {
            // Image column names must end in a space and an integer here, otherwise toInt throws.
            o1.contains("Изображения товаров") && o2.contains("Изображения товаров") ->
                compareValues(o1.substringAfterLast(' ').toInt(), o2.substringAfterLast(' ').toInt())
            o1.contains("Изображения товаров") -> 1
            o2.contains("Изображения товаров") -> -1
            else -> compareValues(o1, o2)
        }
    }
}
