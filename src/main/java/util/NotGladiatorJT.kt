package util

/**
 * Predicate that is true only for keys not containing "Gladiator JT".
 */
object NotGladiatorJT : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        return !key.contains("Gladiator JT")
    }

}
