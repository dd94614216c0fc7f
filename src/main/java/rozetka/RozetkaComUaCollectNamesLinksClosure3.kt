package rozetka

class RozetkaComUaCollectNamesLinksClosure3(private val receiver: Any) : (String) -> Collection<String> {
    override fun invoke(p1: String): Collection<String> {
        return (receiver as RozetkaComUa).collectLinksCategory(p1)
    }
}
