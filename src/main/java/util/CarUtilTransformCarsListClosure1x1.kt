package util

object CarUtilTransformCarsListClosure1x1 : (String) -> Boolean {

    override fun invoke(key: String): Boolean {
        return key.substringBefore("||").toInt() < 2019
    }

}
