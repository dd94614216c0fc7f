/*
 * Maps a jsoup element to its normalized text, including its descendants' text.
 */
package auto.dv8offroad

import org.jsoup.nodes.Element

internal object ElementText : Function1<Element, CharSequence> {
  override fun invoke(it: Element): CharSequence = it.text()
}
