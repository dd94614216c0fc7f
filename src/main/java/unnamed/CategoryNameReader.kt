package unnamed

object CategoryNameReader : (SpecialCategory) -> String {
    override fun invoke(it: SpecialCategory): String {
        return it.name
    }
}
