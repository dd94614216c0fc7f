package util

internal object CarUtilGetNameYearClosure3 : (Int) -> CharSequence {
    override fun invoke(it: Int): CharSequence = it.toString().takeLast(2)
}
