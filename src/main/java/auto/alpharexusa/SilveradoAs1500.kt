/*
 * Appends " 1500" to names containing Silverado but not Silverado 1500; others pass unchanged.
 */
package auto.alpharexusa

internal object SilveradoAs1500 : Function1<String, CharSequence> {
  override fun invoke(it: String): CharSequence = if ("Silverado" in it && "Silverado 1500" !in it) it + " 1500" else it
}
