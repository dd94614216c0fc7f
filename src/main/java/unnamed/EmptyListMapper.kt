/*
 * Ignores its input and returns a new empty mutable list on each call.
 */
package unnamed

object EmptyListMapper : (String) -> List<String> {
    override fun invoke(value: String) = mutableListOf<String>()
}
