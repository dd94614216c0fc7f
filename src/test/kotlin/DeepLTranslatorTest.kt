/*
 * Checks DeepLTranslator.translateText for single texts and lists, its glossary handling, and its
 * JSON cache file translator-cache.json in the working directory. Before any test runs, the
 * @BeforeAll step writes one cache entry. A cached value can then be told apart from a fresh
 * answer, because fresh answers carry a language prefix. Both tests rely on that entry, and the
 * first test also leaves new entries in the file.
 */
import java.io.File
import com.deepl.api.DeepLException
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import util.DeepLTranslator
import util.DeepLTranslator.GLOSSARY_4X4_EN_RU
import util.Util.fromJson

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DeepLTranslatorTest {

    @BeforeAll
    fun standIn() {
        stubs.StandIn.start()
        stubs.StandIn.workdir()
        // a translation kept by an earlier run; the stand-in would answer "[RU] Fog light"
        File("translator-cache.json").writeText("""{"Fog light": {"en": "", "ru": "Противотуманная фара", "pl": ""}}""")
    }

    @Test
    fun `one text and a list through DeepL with a glossary, kept in the cache file`() {
        assertEquals("[RU] LED светодиодная балка", DeepLTranslator.translateText("LED light bar", "ru", glossary = GLOSSARY_4X4_EN_RU).ru)
        // the glossary en-ru is not sent with the next request (en-pl would be refused with it)
        assertEquals("[PL] LED light bar", DeepLTranslator.translateText("LED light bar", "pl").pl)
        // nor after a request that DeepL refused
        assertThrows(DeepLException::class.java) { DeepLTranslator.translateText("Bumper", "pl", glossary = GLOSSARY_4X4_EN_RU) }
        assertEquals("[PL] Bumper", DeepLTranslator.translateText("Bumper", "pl").pl)
        // The duplicate Winch appears once as a key, and Fog light comes from the entry written
        // before the tests.
        val list = DeepLTranslator.translateText(listOf("Winch", "Fog light", "Winch"), "ru", glossary = GLOSSARY_4X4_EN_RU)
        assertEquals(mapOf("Winch" to "[RU] лебёдка", "Fog light" to "Противотуманная фара"), list.mapValues { it.value.ru })

        val cache: Map<String, Map<String, String>> = File("translator-cache.json").readText().fromJson()
        // Each cache entry holds en, ru and pl, and a language not yet asked stays an empty
        // string.
        assertEquals(mapOf("en" to "", "ru" to "[RU] LED светодиодная балка", "pl" to "[PL] LED light bar"), cache["LED light bar"])
        assertEquals("[RU] лебёдка", cache["Winch"]!!["ru"])
    }

    @Test
    fun `cached translations are reused without asking DeepL`() {
        assertEquals("Противотуманная фара", DeepLTranslator.translateText("Fog light", "ru").ru)
        assertEquals("Противотуманная фара", DeepLTranslator.translateText(listOf("Fog light"), "ru")["Fog light"]!!.ru)
    }
}
