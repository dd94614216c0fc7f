/*
 * Checks RozetkaComUa.collectSingle on two product pages. It also runs two main functions as child
 * processes through StandIn.runMain, which returns the exit code and the output. The second page
 * differs from the first in price, availability and characteristics.
 */
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import rozetka.RozetkaComUa
import stubs.StandIn

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RozetkaTest {

    @BeforeAll
    fun start() {
        StandIn.start()
        StandIn.workdir()
    }

    @Test
    fun `collectSingle reads the product page and its characteristics`() {
        val a = RozetkaComUa.collectSingle("https://rozetka.com.ua/ua/samsung-sm-a245fzkvsek/p375225780/")
        assertEquals("Мобільний телефон Samsung Galaxy A24 6/128GB Black (SM-A245FZKVSEK)", a.name)
        assertTrue(a.category.startsWith("Смартфони"), a.category)
        assertEquals(2, a.images.split(";").size)
        assertTrue(a.images.split(";").all { it.startsWith("https://") }, a.images)
        // The price keeps the page's comma decimal form, as text.
        assertEquals("8499,00", a.price)
        assertEquals("375225780", a.sku)
        assertTrue(a.available)
        assertTrue(a.description.isNotBlank())
        assertTrue(a.specs.size > 3, a.specs.toString())

        val b = RozetkaComUa.collectSingle("https://rozetka.com.ua/ua/samsung-sm-s901blvgsek/p355371264/")
        assertEquals("27999,50", b.price)
        assertEquals(false, b.available)
        // Spec keys starting with "file " are dropped before comparing, so only the
        // characteristics are compared.
        assertTrue(b.specs.filterKeys { !it.startsWith("file ") } != a.specs.filterKeys { !it.startsWith("file ") })
    }

    // Main.main and RozetkaComUa.main end with exitProcess, so they run as a child process
    @Test
    fun `Main fetches its page through s py and RozetkaComUa main ends with code 2`() {
        File("s.html").delete()
        // s.html is deleted first, so only a copy written by this run can pass.
        assertEquals(0, StandIn.runMain("unnamed.Main").first)
        assertTrue(File("s.html").readText().contains("Навушники Sony WH-CH520"))

        val (code, output) = StandIn.runMain("rozetka.RozetkaComUa")
        // The output is passed as the message, so a wrong code shows what the process printed.
        assertEquals(2, code, output)
        assertTrue(output.contains("Passed https://rozetka.com.ua/ua/samsung-sm-s901blvgsek/p355371264/characteristics/"), output)
    }
}
