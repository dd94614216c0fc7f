/*
 * Orders strings by descending length, so longer strings sort first.
 */
package auto.bajadesigns

internal class LongestFirst : Comparator<String> {
  override fun compare(a: String, b: String): Int = compareValues(b.length, a.length)
}
