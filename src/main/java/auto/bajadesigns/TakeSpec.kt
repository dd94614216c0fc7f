/*
 * Removes a spec and returns it as a key-value pair; the key must exist.
 */
package auto.bajadesigns

internal class TakeSpec(private val specs: MutableMap<String, String>) : Function1<String, Pair<String, String>> {
  override fun invoke(it: String): Pair<String, String> = it to specs.remove(it)!!
}
