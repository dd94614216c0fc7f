package util

object CarUtilTransformCarsListClosure1x2 : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        return !key.contains("Gladiator JT")
    }

}
