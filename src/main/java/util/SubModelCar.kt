/*
 * Parses a three-field string list into a year range, make and model.
 */
package util

import util.Util.remove

/**
 * Defaults read arr[0..2]: year "2010-2012" becomes 2010..2012, and make "Dodge" becomes "Ram".
 */
data class SubModelCar(
    val arr: List<String>,
    val year: IntRange = arr[0].run { this.split('-').run { IntRange(this[0].toInt(), this[1].toInt()) } },
    val make: String = arr[1].replace("Dodge", "Ram"),
    val model: String = arr[2].remove("Ram ")
) {
    override fun toString(): String = "Car(arr=$arr, year=$year, make=$make, model=$model)"
}
