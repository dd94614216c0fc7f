/*
 * Runs the main functions of four shop collectors in the test JVM and checks the files they write.
 * The rows helper reads a workbook and keys its rows by the sku column. Each test deletes its
 * output before running, and some call StandIn.dropCache for their site first. The SolvedorEu test
 * also checks that category ids from an existing categories.json survive the run.
 */
import compx.CompxUa
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import r2p.R2PComUa
import solvedor.SolvedorEu
import stubs.StandIn
import util.Util
import util.Util.first
import valvatra.ValvatraComUa

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ShopProgramsTest {

    @BeforeAll
    fun start() {
        StandIn.start()
        StandIn.workdir()
    }

    /**
     * associateBy keeps the last row of a repeated sku, and getValue throws NoSuchElementException
     * when a row has no sku entry.
     */
    private fun rows(file: String) = Util.readExcelRows(file).associateBy { it.getValue("sku") }

    @Test
    fun `CompxUa reads the saved pages of compx txt`() {
        File("compx.xlsx").delete()
        CompxUa.main(arrayOf())
        val rows = rows("compx.xlsx")
        assertEquals(setOf("118204", "120577"), rows.keys)

        val hp = rows.getValue("118204")
        assertEquals("Ноутбук HP 250 G9 (6S7B5EA)", hp["name"])
        assertEquals("https://compx.ua/ua/noutbuk-hp-250-g9-6s7b5ea/", hp["link"])
        // The parts of the category path are joined with a slash.
        assertEquals("Ноутбуки/HP", hp["category"])
        assertEquals("https://compx.ua/upload/hp-250-g9-1.jpg;https://compx.ua/upload/hp-250-g9-2.jpg", hp["images"])
        assertEquals("15999", hp["price"])
        assertEquals("+", hp["available"])
        assertEquals("15.6\"", hp["Діагональ"])
        assertEquals("8 ГБ", hp["Оперативна пам'ять"])
        // Section headers such as Основні do not become columns.
        assertTrue("Основні" !in hp.keys, hp.keys.toString())

        val rtx = rows.getValue("120577")
        assertEquals("Відеокарти", rtx["category"])
        assertEquals("13499", rtx["price"])
        assertEquals("-", rtx["available"])
        assertEquals("GDDR6", rtx["Тип пам'яті"])
        // A spec that only the other product has is present as an empty cell, because all rows
        // share one header.
        assertEquals("", rtx["Діагональ"])
    }

    @Test
    fun `R2PComUa walks the listing pages up to the missing one and reads both prices`() {
        StandIn.dropCache("r2p.com.ua")
        File("r2p.xlsx").delete()
        R2PComUa.main(arrayOf())
        // r2p.txt keeps the product links in the order they were found.
        assertEquals(
            listOf("https://r2p.com.ua/noutbuk-asus-vivobook-15-x1504za/", "https://r2p.com.ua/monitor-dell-p2422h/"),
            File("r2p.txt").readLines()
        )
        val rows = rows("r2p.xlsx")
        assertEquals(setOf("90NB1021", "210-AZYX"), rows.keys)

        val asus = rows.getValue("90NB1021")
        assertEquals("Ноутбук ASUS Vivobook 15 X1504ZA", asus["name"])
        assertEquals("Комп'ютери та комплектуючі/Ноутбуки", asus["category"])
        assertEquals(
            "https://r2p.com.ua/content/images/1/asus-x1504za-1.jpg;https://r2p.com.ua/content/images/1/asus-x1504za-2.jpg",
            asus["images"]
        )
        assertEquals("<p>Легкий ноутбук для навчання.</p>", asus["description"])
        // Prices are written as Double text, so 21499 reads as 21499.0.
        assertEquals("21499.0", asus["price"])
        assertEquals("18999.0", asus["price special"])
        assertEquals("+", asus["available"])
        assertEquals("Intel Core i3-1215U", asus["Процесор"])

        val dell = rows.getValue("210-AZYX")
        assertEquals("Комп'ютери та комплектуючі/Монітори", dell["category"])
        assertEquals("https://r2p.com.ua/content/images/2/dell-p2422h.jpg", dell["images"])
        assertEquals("7450.0", dell["price"])
        // Without a discount, price special repeats the regular price.
        assertEquals("7450.0", dell["price special"])
        assertEquals("-", dell["available"])
        assertEquals("IPS", dell["Тип матриці"])
    }

    @Test
    fun `SolvedorEu writes the feed with the category tree and keeps the ids of categories json`() {
        // ids of an earlier run: kept, new categories numbered after the largest
        File("categories.json").writeText(
            """{"Home":{"name":"Home","id":"2"},"Home/Scanners":{"name":"Scanners","parent":"2","id":"7"}}"""
        )
        File("solvedor.xml").delete()
        SolvedorEu.main(arrayOf())

        val doc = Util.readXml("solvedor.xml")
        // Maps each category name to its id and optional parentId, and a root category has no
        // parentId attribute.
        val categories = Util.toList(doc.getElementsByTagName("category")).associate {
            it.textContent to (it.attributes.getNamedItem("id").textContent to it.attributes.getNamedItem("parentId")?.textContent)
        }
        // Home and Scanners keep ids 2 and 7 from the file. The new categories continue from 7 as
        // 8 and 9, and Mobile CB sits under CB Transceivers.
        assertEquals(
            mapOf("Home" to ("2" to null), "Scanners" to ("7" to "2"), "CB Transceivers" to ("8" to "2"),
                "Mobile CB" to ("9" to "8")),
            categories
        )
        val offers = Util.toList(doc.getElementsByTagName("offer")).associateBy { it.childNodes.first("vendorCode")!!.textContent }
        assertEquals(setOf("RXUN125", "TXPR030"), offers.keys)

        fun texts(offer: String, tag: String) =
            Util.toList(offers.getValue(offer).childNodes).filter { it.nodeName == tag }.map { it.textContent }
        // single fails if the param name appears zero times or more than once.
        fun param(offer: String, name: String) = Util.toList(offers.getValue(offer).childNodes)
            .single { it.nodeName == "param" && it.attributes.getNamedItem("name").textContent == name }.textContent

        assertEquals(listOf("Uniden UBC125XLT"), texts("RXUN125", "name"))
        assertEquals(listOf("7"), texts("RXUN125", "categoryId"))
        assertEquals(listOf("https://www.solvedor.eu/media/ubc125.jpg"), texts("RXUN125", "picture"))
        // An unavailable offer has an empty available attribute rather than false.
        assertEquals("", offers.getValue("RXUN125").attributes.getNamedItem("available").textContent)
        assertEquals("500", param("RXUN125", "Channels"))

        assertEquals(listOf("9"), texts("TXPR030", "categoryId"))
        assertEquals(
            listOf("https://www.solvedor.eu/media/johnny-1.jpg", "https://www.solvedor.eu/media/johnny-2.jpg"),
            texts("TXPR030", "picture")
        )
        assertEquals(listOf("<p>40 channel AM/FM CB.</p>"), texts("TXPR030", "description"))
        assertEquals(listOf("https://www.solvedor.eu/president-johnny-iii.html"), texts("TXPR030", "url"))
        assertEquals("true", offers.getValue("TXPR030").attributes.getNamedItem("available").textContent)
        assertEquals("26.965 - 27.405 MHz", param("TXPR030", "Frequency"))

        val saved = File("categories.json").readText()
        // The saved key is the full slash path, and parent holds the parent's id.
        assertTrue(""""Home/CB Transceivers/Mobile CB":{"name":"Mobile CB","parent":"8","id":"9"}""" in saved, saved)
    }

    @Test
    fun `ValvatraComUa reads the Russian pages of med txt`() {
        StandIn.dropCache("valvatra.com.ua")
        File("valvatra.xlsx").delete()
        ValvatraComUa.main(arrayOf())
        val rows = rows("valvatra.xlsx")
        assertEquals(setOf("AJ-A6", "W-23"), rows.keys)

        val a6 = rows.getValue("AJ-A6")
        assertEquals("Стоматологическая установка Ajax A6", a6["name"])
        assertEquals("Стоматологическое оборудование/Стоматологические установки", a6["category"])
        assertEquals("https://valvatra.com.ua/image/a6.jpg;https://valvatra.com.ua/image/a6-side.jpg", a6["images"])
        assertEquals("<p>Установка с нижней подачей инструментов.</p>", a6["description"])
        // Prices are expected with two decimals.
        assertEquals("245000.00", a6["price"])
        assertEquals("+", a6["available"])
        assertEquals("Китай", a6["Страна"])

        val w23 = rows.getValue("W-23")
        assertEquals("Оборудование для общей медицины", w23["category"])
        assertEquals("https://valvatra.com.ua/image/w23.jpg", w23["images"])
        assertEquals("98500.00", w23["price"])
        assertEquals("-", w23["available"])
        assertEquals("23 л", w23["Объём камеры"])
    }
}
