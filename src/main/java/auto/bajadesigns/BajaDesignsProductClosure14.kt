package auto.bajadesigns

internal object BajaDesignsProductClosure14 : Function1<Pair<String, String>, String> {
  override fun invoke(it: Pair<String, String>): String = it.second
}
