package auto.dv8offroad

import org.jsoup.nodes.Element

internal object DV8OffroadProductClosure3x1 : Function1<Element, CharSequence> {
  override fun invoke(it: Element): CharSequence = it.text()
}
