/*
 * Adapts receiver.collectLinksCategory into a function of one string returning a collection.
 */
package rozetka

class CollectLinksCategory(private val receiver: RozetkaComUa) : (String) -> Collection<String> {
    override fun invoke(p1: String): Collection<String> {
        return receiver.collectLinksCategory(p1)
    }
}
