package util

import util.Util.remove

// Picks the highest numeric token of a spec value, optionally without its decimal point
internal object HighestSpecValue : (String, Boolean) -> String {
    override fun invoke(it: String, removeDot: Boolean): String {
        // Commas become decimal points first, so "1,5" parses as 1.5.
        val doubleString = it.replace(',', '.')
        when {
            doubleString.toDoubleOrNull() != null -> return if (removeDot) doubleString.remove('.') else doubleString
            else -> {
                // Keeps space-separated tokens holding a digit, e.g. "10 to 20" -> "20"; a
                // non-numeric token throws.
                val but = doubleString.trim('{', '}').split(' ').filter { (0..9).map { el -> el.toString() }.any { el -> el in it } }
                // No token with a digit makes this throw.
                return but.map { Pair(it.toDouble(), it) }.maxByOrNull { it.first }!!.second.let { if (removeDot) it.remove('.') else it }
            }
        }
    }
}
