/*
 * Maps a jsoup Element to its combined text, including the text of its children.
 */
package rozetka

import org.jsoup.nodes.Element

object ElementText : (Element) -> CharSequence {
    override fun invoke(p1: Element): CharSequence {
        return p1.text()
    }
}
