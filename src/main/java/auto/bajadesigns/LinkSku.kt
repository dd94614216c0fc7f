/*
 * Returns what follows the last '=' in the element's href, so "?sku=42" gives "42".
 */
package auto.bajadesigns

import org.jsoup.nodes.Element
import util.Util

internal object LinkSku : Function1<Element, CharSequence> {
  override fun invoke(it: Element): CharSequence = with(Util) { it.href() }.substringAfterLast('=')
}
