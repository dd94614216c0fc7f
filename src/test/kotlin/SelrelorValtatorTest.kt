/*
 * Checks two collectors end to end. SelrelorUa runs as a child process fed answers on standard
 * input, and ValtatorInUa.main runs in the test JVM. Each test deletes the files it asserts on
 * before running, so leftovers from another test or run cannot satisfy it. The Selrelor tests read
 * the workbook named after the chosen language, the images directory and the process output. The
 * Valtator test reads the ua and ru workbooks written by one main call, and the rgb helper samples
 * one pixel of a written image.
 */
import java.io.File
import javax.imageio.ImageIO
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import stubs.StandIn
import util.Util.readExcelRows
import valtator.ValtatorInUa

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SelrelorValtatorTest {

    @BeforeAll
    fun standIn() {
        StandIn.start()
        StandIn.workdir()
    }

    /** SelrelorUa.main reads its answers from standard input and may end the JVM: it runs as a child process. */
    private fun selrelor(vararg answers: String) = StandIn.runMain("selrelor.SelrelorUa", *answers)

    private fun rgb(file: String, x: Int, y: Int) = ImageIO.read(File(file)).getRGB(x, y).let {
        // getRGB packs alpha, red, green and blue into one int. Shifting by 16 or 8 and masking
        // with 0xff splits out red, green and blue, each in 0..255.
        listOf(it shr 16 and 0xff, it shr 8 and 0xff, it and 0xff)
    }

    @Test
    fun `selrelor collects the sitemap products and converts their images to JPEG`() {
        File("images").deleteRecursively()
        File("selrelor-UA.xlsx").delete()

        // The answers are the command all, then en, which is refused and asked again, then ua.
        val (code, out) = selrelor("all", "en", "ua")

        assertEquals(0, code, out)
        assertTrue("Unknown language" in out, out) // a wrong language is asked again
        val rows = readExcelRows("selrelor-UA.xlsx")
        // only the uk/product/ links of the sitemap
        assertEquals(
            listOf("https://selrelor.ua/uk/product/kabel-vvg-3x2-5", "https://selrelor.ua/uk/product/rozetka-podviina"),
            rows.map { it["link"] }
        )
        // Destructuring throws if there are fewer than two rows, and the order follows the
        // sitemap.
        val (kabel, rozetka) = rows
        assertEquals("Кабель ВВГ 3х2,5", kabel["name"])
        assertEquals("Електрика/Кабелі", kabel["category"])
        assertEquals("1250", kabel["price"])
        assertEquals("SR-10020", kabel["sku"])
        assertEquals("+", kabel["available"])
        assertEquals("2,5 мм²", kabel["Переріз жили"])
        assertEquals("https://selrelor.ua/upload/docs/kabel-vvg.pdf", kabel["Інструкція"])
        assertEquals("-", rozetka["available"])
        assertEquals("Білий", rozetka["Колір"])

        // a PNG and a JPEG converted, named after the sku; the image the site lacks is left out
        assertEquals("images/0020@1.jpg;images/0020@2.jpg", kabel["images"])
        assertEquals("images/0031@1.jpg", rozetka["images"])
        assertEquals(
            listOf("0020@1.jpg", "0020@2.jpg", "0031@1.jpg"),
            File("images").list()!!.sorted()
        ) // the downloaded originals are removed
        for (name in File("images").list()!!) {
            // The first two bytes are read as a big-endian 16-bit value, and every file must start
            // with the JPEG start-of-image marker FFD8.
            assertEquals(0xFFD8, File("images", name).inputStream().use { it.read() shl 8 or it.read() }, name)
        }
        // the transparent half of the PNG turns white, the opaque half keeps its red
        rgb("images/0020@1.jpg", 0, 4).forEach { assertTrue(it > 235, "$it") }
        rgb("images/0020@1.jpg", 7, 4).let { (r, g, b) -> assertTrue(r > 170 && g < 40 && b < 40, "$r $g $b") }
        rgb("images/0020@2.jpg", 4, 4).let { (r, g, b) -> assertTrue(r < 40 && g < 40 && b > 170, "$r $g $b") }
    }

    @Test
    fun `selrelor takes the links of a file and switches them to russian pages`() {
        File("selrelor-RU.xlsx").delete()

        // The answers are the command file, the name of a links file in the working directory,
        // then ru.
        val (code, out) = selrelor("file", "selrelor-links.txt", "ru")

        assertEquals(0, code, out)
        val rows = readExcelRows("selrelor-RU.xlsx")
        assertEquals(listOf("https://selrelor.ua/ru/product/kabel-vvg-3x2-5"), rows.map { it["link"] })
        assertEquals("Электрика/Кабели", rows[0]["category"])
        assertEquals("2,5 мм²", rows[0]["Сечение жилы"])
        assertEquals("images/0020@1.jpg;images/0020@2.jpg", rows[0]["images"])
    }

    @Test
    fun `selrelor ends on an unknown command and on a missing file`() {
        selrelor("everything").let { (code, out) ->
            assertEquals(1, code, out)
            assertTrue("Неизвестная команда" in out, out)
        }
        // A missing file ends the process with code 1 before the language prompt is reached.
        selrelor("file", "no-such-links.txt").let { (code, out) ->
            assertEquals(1, code, out)
            assertTrue("Файл не найден" in out, out)
            assertFalse("Enter language" in out, out)
        }
    }

    @Test
    fun `valtator collects every modification of a product under one parent, ua then ru`() {
        StandIn.dropCache("valtator.in.ua")
        File("valtator-ua.xlsx").delete()
        File("valtator-ru.xlsx").delete()

        ValtatorInUa.main(arrayOf())

        val ua = readExcelRows("valtator-ua.xlsx")
        val site = "https://valtator.in.ua/"
        val slugs = listOf("kran-kulovyi-dn15-latun", "kran-kulovyi-dn20-latun", "kran-kulovyi-dn15-nerzh", "manometr-63")
        // the sitemap's /ru/ links are left for the second pass; the other variants come from the site's answers
        assertEquals(slugs.map { site + it }, ua.map { it["link"] })
        assertEquals(
            listOf("VK-1207dn-15_material-latun", "VK-1207dn-20_material-latun", "VK-1207dn-15_material-nerzh", "MN-63"),
            ua.map { it["sku"] }
        )
        // Each modification points to the sku of its product's first modification as parent, and a
        // product without variants is its own parent.
        assertEquals(
            listOf("VK-1207dn-15_material-latun", "VK-1207dn-15_material-latun", "VK-1207dn-15_material-latun", "MN-63"),
            ua.map { it["parent"] }
        )
        assertEquals(listOf("845.00", "1190.00", "1560.00", "320.00"), ua.map { it["price"] })
        // A product with no modifications gets empty MOD columns.
        assertEquals(listOf("DN15", "DN20", "DN15", ""), ua.map { it["MOD-Діаметр"] })
        // a value with no text is named by its title
        assertEquals(listOf("Латунь", "Латунь", "Нержавіюча сталь", ""), ua.map { it["MOD-Матеріал"] })
        // ORIGINAL SKU holds the sku before the modification suffix is added.
        assertEquals("VK-1207", ua[2]["ORIGINAL SKU"])
        assertEquals("Головна/Крани/Кульові крани", ua[1]["category"])
        assertEquals("G3/4", ua[1]["Різьба"])
        assertEquals(listOf("+", "+", "+", "-"), ua.map { it["available"] })
        assertEquals(
            "${site}content/images/manometr-63.jpg;${site}content/images/manometr-63-back.jpg",
            ua[3]["images"]
        )

        val ru = readExcelRows("valtator-ru.xlsx")
        assertEquals(slugs.map { site + "ru/" + it }, ru.map { it["link"] })
        // The ru pass repeats the ua parents, so the two workbooks line up row by row.
        assertEquals(ua.map { it["parent"] }, ru.map { it["parent"] })
        assertEquals("Кран шаровой DN15 нержавеющая сталь", ru[2]["name"])
        assertEquals("Нержавеющая сталь", ru[2]["MOD-Материал"])
    }
}
