/*
 * Adds "/ua" after ".ua" unless the link already has ".ua/ua", e.g. "site.com.ua/item" becomes
 * "site.com.ua/ua/item".
 */
package rozetka

object UkrainianLink : (String) -> String {
    override fun invoke(p1: String): String {
        return if (p1.contains(".ua/ua")) p1 else p1.replace(".ua", ".ua/ua")
    }
}
