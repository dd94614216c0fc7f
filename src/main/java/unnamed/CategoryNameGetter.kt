/*
 * Function object that reads a SpecialCategory's name wherever a (SpecialCategory) -> String
 * function is expected.
 */
package unnamed

object CategoryNameGetter : (SpecialCategory) -> String {
    override fun invoke(it: SpecialCategory): String {
        return it.name
    }
}
