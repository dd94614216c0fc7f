/*
 * Joins the items that CarUtil's fromCarString yields from the input with slashes.
 */
package auto

import util.CarUtil

internal object SlashedCarNames : Function1<String, CharSequence> {
  override fun invoke(it: String): CharSequence = with(CarUtil) { it.fromCarString() }.joinToString("/")
}
