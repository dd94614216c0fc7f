package auto

import util.CarUtil

internal object NamerCommonNameSubsClosure3 : Function1<String, CharSequence> {
  override fun invoke(it: String): CharSequence = with(CarUtil) { it.fromCarString() }.joinToString("/")
}
