/*
 * Exercises Collector's retrying, skipping, threading and console prompts on pages fetched through
 * Util.connect. Every test builds a collector with the collector helper. Its per-link function
 * counts calls per link in the attempts map, records the running thread's name and turns the page
 * title into one Product. This lets the assertions read back how often and on which thread each
 * link ran. With one instance per class, attempts and threads are shared between tests, which is
 * why the thread test clears threads first. The answering helper swaps System.in and System.out
 * around a prompt call and restores both even if the call throws.
 */
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.ConcurrentHashMap
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import util.Util.connect
import util.parser.Collector
import util.parser.Collector.Companion.Command
import util.parser.Collector.Companion.Language
import util.parser.Product

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CollectorTest {

    @BeforeAll
    fun standIn() {
        stubs.StandIn.start()
        stubs.StandIn.workdir()
    }

    private val page = "https://shop.example/webasyst/shop/?action=products"
    private val missing = "https://shop.example/no-such-page"
    private val forbidden = "https://shop.example/wa-data/public/shop/products/101/101.970.png" // 403 without a Referer
    private val attempts = ConcurrentHashMap<String, Int>()
    private val threads = ConcurrentHashMap.newKeySet<String>()

    /**
     * The link goes into Product's seventh argument, which the async test reads back as sku. Every
     * request carries the webasyst cookie.
     */
    private fun collector() = Collector.new { link ->
        attempts.merge(link, 1, Int::plus)
        threads += Thread.currentThread().name
        val title = link.connect().cookie("webasyst", "s1").get().title()
        listOf(Product(title, "", "", "", "", "", link, "", true, mutableMapOf()))
    }

    @Test
    fun `a failing link is retried retryAmount times, a 404 is skipped at once`() {
        val c = collector().retryAmount(1)
        val products = c.collectProducts(listOf(forbidden, page, missing))
        assertEquals(listOf("Products"), products.map { it.name })
        // retryAmount(1) gives the forbidden link one retry after its first failure, so it is
        // called twice, while the 404 link is called only once.
        assertEquals(2, attempts[forbidden])
        assertEquals(1, attempts[missing])
        assertEquals(listOf(forbidden, missing), c.notCollected.toList())
    }

    @Test
    fun `async collecting runs the links on the threads`() {
        threads.clear()
        val c = collector().threads(3)
        val products = c.collectProductsAsync(listOf(page, missing, "$page&sort=name"))
        assertEquals(setOf(page, "$page&sort=name"), products.map { it.sku }.toSet())
        assertEquals(setOf(missing), c.notCollected)
        // Three distinct names in the set show that the three links ran on three different
        // threads.
        assertEquals(3, threads.size)
        // Both calls are inside assertThrows, so a thread count of zero must raise
        // IllegalArgumentException by the time collecting starts.
        assertThrows(IllegalArgumentException::class.java) { c.threads(0).collectProductsAsync(listOf(page)) }
    }

    private fun <T> answering(input: String, ask: () -> T): Pair<T, String> {
        val out = ByteArrayOutputStream()
        val (stdin, stdout) = System.`in` to System.out
        System.setIn(ByteArrayInputStream(input.toByteArray()))
        // Autoflush is on, so text printed by the prompt is already in out when toString reads it.
        System.setOut(PrintStream(out, true))
        try {
            return ask() to out.toString()
        } finally {
            System.setIn(stdin)
            System.setOut(stdout)
        }
    }

    @Test
    fun `command and language are asked again until an available one is given`() {
        // The input gives an unknown command, then the unavailable default, then a valid one, and
        // each rejected line is asked again.
        val (command, said) = answering("find\nsearch\nlink\n") { Collector.handleDefaultCommand("search") }
        assertEquals(Command.LINK, command)
        assertTrue("Unknown command" in said && "Command SEARCH not available" in said && "Enter link to product" in said, said)
        assertTrue("search - Search" !in said, said)

        val (language, told) = answering("de\nboth\nRu\n") { Collector.handleLanguage("ua", "ru") }
        assertEquals(Language.RU, language)
        assertTrue("Unknown language" in told && "Language BOTH not available" in told, told)
    }
}
