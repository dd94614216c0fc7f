/*
 * Adapts receiver.collectCategory into a function of one string.
 */
package rozetka

class CollectCategory(private val receiver: RozetkaComUa) : (String) -> Collection<String> {
    override fun invoke(p1: String): Collection<String> {
        return receiver.collectCategory(p1)
    }
}
