package rozetka

class RozetkaComUaCollectCategoryTreeClosure(private val receiver: Any) : (String) -> Collection<String> {
    override fun invoke(p1: String): Collection<String> {
        return (receiver as RozetkaComUa).collectCategory(p1)
    }
}
