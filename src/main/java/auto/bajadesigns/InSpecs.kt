/*
 * Tests whether a key is present in the wrapped spec map.
 */
package auto.bajadesigns

internal class InSpecs(private val specs: MutableMap<String, String>) : Function1<String, Boolean> {
  override fun invoke(it: String): Boolean = it in specs
}
