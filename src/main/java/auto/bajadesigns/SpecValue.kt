/*
 * Returns the second element of a string pair and discards the first.
 */
package auto.bajadesigns

internal object SpecValue : Function1<Pair<String, String>, String> {
  override fun invoke(it: Pair<String, String>): String = it.second
}
