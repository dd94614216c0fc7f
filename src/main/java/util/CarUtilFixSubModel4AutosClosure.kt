package util

internal object CarUtilFixSubModel4AutosClosure : (String) -> List<String> {
    override fun invoke(it: String): List<String> = it.split("||")
}
