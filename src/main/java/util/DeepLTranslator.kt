/*
 * Translates text with the DeepL client and caches results in a JSON file keyed by source text,
 * with one TranslatedText per text holding en, ru and pl slots. Both translateText overloads skip
 * the service for texts whose target slot is already non-blank. Other texts are sent with HTML tag
 * handling and, if asked, a glossary found by name; the results are stored and the whole cache
 * file is rewritten. The cache is read once, when the object initialises.
 */
package util

import com.deepl.api.TextTranslationOptions
import com.deepl.api.Translator
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.openqa.selenium.InvalidArgumentException

object DeepLTranslator {

    private const val KEY = "YOUR_DEEPL_AUTH_KEY"

    private val translator = Translator(KEY)

    private const val EN = "en"
    private const val PL = "pl"
    private const val RU = "ru"

    const val GLOSSARY_4X4_EN_RU = "4x4 en-ru"
    const val GLOSSARY_4X4_EN_PL = "4x4 en-pl"

    private const val TRANSLATOR_CACHE_FILE = "translator-cache.json"

    private val cache = Gson().fromJson<MutableMap<String, TranslatedText>>(
        Util.readString(TRANSLATOR_CACHE_FILE, "{}"),
        object : TypeToken<MutableMap<String, TranslatedText>>() {}.type
    )

    // Новые настройки на каждый запрос: глоссарий одного запроса не достаётся другим
    private fun translatorOptions() = TextTranslationOptions().setTagHandling("html")

    fun translateText(text: String, targetLanguage: String, source: String? = EN, glossary: String? = null): TranslatedText {
        val translated = cache.computeIfAbsent(text) { TranslatedText() }
        // Uses contains, so an unsupported target language throws InvalidArgumentException before
        // any service call.
        if (targetLanguage in translated) {
            return translated
        }
        val translatorOptions = translatorOptions()
        if (glossary != null) {
            // Fetches all glossaries on every call; first throws NoSuchElementException if no
            // glossary has that name.
            translatorOptions.setGlossary(translator.listGlossaries().first { it.name == glossary })
        }
        val result = translator.translateText(text, source, targetLanguage, translatorOptions)
        translated[targetLanguage] = result.text
        Util.toJsonAndWriteFile(cache, TRANSLATOR_CACHE_FILE)
        return translated
    }

    fun translateText(texts: Collection<String>, targetLanguage: String, source: String? = EN, glossary: String? = null): Map<String, TranslatedText> {
        // Keeps texts whose target slot is missing or blank; for example, with ["a","b","a"] and
        // "a" already cached, only "b" is sent.
        val toTranslation = texts.filter { !cache.containsKey(it) || !cache[it]!!.contains(targetLanguage) }
        // Duplicates are sent once, and the index into messages maps each result back to its text.
        val messages = toTranslation.distinct()
        messages.forEach { cache.computeIfAbsent(it) { TranslatedText() } }
        val translatorOptions = translatorOptions()
        if (glossary != null) {
            translatorOptions.setGlossary(translator.listGlossaries().first { it.name == glossary })
        }
        val results = if (messages.isEmpty()) emptyList() else translator.translateText(messages, source, targetLanguage, translatorOptions)
        results.forEachIndexed { i, result -> cache[messages[i]]!![targetLanguage] = result.text }
        Util.toJsonAndWriteFile(cache, TRANSLATOR_CACHE_FILE)
        // Covers every input text, cached or new; repeated texts collapse into one map key.
        return texts.associateWith { cache[it]!! }
    }

    /**
     * An empty or blank slot means that language has not been translated yet.
     */
    data class TranslatedText(var en: String = "", var ru: String = "", var pl: String = "") {

        companion object {
            private val AVAILABLE_LANGUAGES = arrayOf("en", "pl", "ru")
        }

        operator fun get(lng: String) = when (lng) {
            EN -> en
            PL -> pl
            RU -> ru
            else -> throw InvalidArgumentException(
                "Lang $lng is not available, available: ${AVAILABLE_LANGUAGES.joinToString(", ")}"
            )
        }

        operator fun set(lng: String, value: String) {
            when (lng) {
                EN -> en = value
                PL -> pl = value
                RU -> ru = value
                else -> throw InvalidArgumentException(
                    "Lang $lng is not available, available: ${AVAILABLE_LANGUAGES.joinToString(", ")}"
                )
            }
        }

        /**
         * A translation that comes back blank counts as missing, so it is requested again.
         */
        operator fun contains(lng: String) = get(lng).isNotBlank()

    }

}
