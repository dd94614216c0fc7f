package rozetka

import org.jsoup.nodes.Element

object RozetkaComUaCollectSingleClosure3 : (Element) -> CharSequence {
    override fun invoke(p1: Element): CharSequence {
        return p1.text()
    }
}
