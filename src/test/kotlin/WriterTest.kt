/*
 * Checks Writer by writing two sample products as xlsx, xls, csv and a yml feed, then reading the
 * files back through Util and comparing headers, cell values, fill styles, sheet names and file
 * names. Each Writer is set up by chained calls before its write call. The feed test needs
 * categories.json to carry over from the first write to the second.
 */
import java.io.File
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.IndexedColors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import util.Util
import util.Util.fromJson
import util.parser.Product
import util.parser.Writer

class WriterTest {

    /**
     * The second product points at SKU1 as its parent, is unavailable, has a comma in its name, an
     * empty second price and no Потужність spec.
     */
    private fun products() = listOf(
        Product("Лампа", "Світло/Лампи", "a.jpg;b.jpg", "<p>Опис</p>", "100", "90", "SKU1", "", true,
            mutableMapOf("Колір" to "білий", "Потужність" to "5"), "https://shop/lamp"),
        Product("Стрічка, LED", "Світло", "c.jpg", "", "50", "", "SKU2", "SKU1", false,
            mutableMapOf("Колір" to "синій"), "https://shop/strip"),
    )

    @Test
    fun `xlsx with renamed and skipped columns, spec columns, split into files`() {
        // Expected header: images and description are gone, name is renamed in place, and the spec
        // keys of all products follow the fixed columns.
        Writer().skipColumns("images", "description").renameColumn("name", "Назва").writeXlsx(products(), "w.xlsx")
        val header = Util.readExcel("w.xlsx").getSheetAt(0).getRow(0).map { it.stringCellValue }
        assertEquals(listOf("link", "Назва", "category", "price", "price special", "sku", "parent", "available", "Колір", "Потужність"), header)
        val rows = Util.readExcelRows("w.xlsx")
        assertEquals(listOf("Лампа", "Стрічка, LED"), rows.map { it["Назва"] })
        assertEquals(listOf("+", "-"), rows.map { it["available"] })
        // The strip has no Потужність spec, so its cell reads as empty.
        assertEquals(listOf("5", ""), rows.map { it["Потужність"] })
        assertEquals("SKU1", rows[1]["parent"])

        // Only the second product is highlighted.
        val highlighted = products().onEachIndexed { i, p -> if (i == 1) p.highlightColor = IndexedColors.YELLOW.index }
        // The key is the first category segment plus availability: the lamp gets "Світлоtrue" and
        // the strip "Світлоfalse", and the expected sheet order follows the order of the products.
        Writer().splitSheetsBy { it.category.substringBefore('/') + it.available }.writeXlsx(highlighted, "sheets.xlsx")
        val book = Util.readExcel("sheets.xlsx")
        assertEquals(listOf("Світлоtrue", "Світлоfalse"), book.map { it.sheetName })
        // Row 0 holds the header, so row 1 is the first product; the highlighted row has a yellow
        // fill and the other has no fill.
        assertEquals(IndexedColors.YELLOW.index, book.getSheet("Світлоfalse").getRow(1).getCell(0).cellStyle.fillForegroundColor)
        assertEquals(FillPatternType.NO_FILL, book.getSheet("Світлоtrue").getRow(1).getCell(0).cellStyle.fillPattern)

        // With a count of 1 each product goes to its own file, named with -0, -1 before the
        // extension.
        Writer().splitFilesByCount(1).writeXlsx(products(), "part.xlsx")
        assertEquals(listOf("SKU1"), Util.readExcelRows("part-0.xlsx").map { it["sku"] })
        assertEquals(listOf("SKU2"), Util.readExcelRows("part-1.xlsx").map { it["sku"] })

        // a file per last category, in a sub-folder of the save directory
        File("out").deleteRecursively()
        // The last segment of "Світло/Лампи" is Лампи, and for "Світло" it is the whole category.
        Writer().directory(File("out")).splitByLastCategory("split").writeXlsx(products(), "cat.xlsx")
        assertEquals(listOf("SKU1"), Util.readExcelRows("out/split/cat-Лампи.xlsx").map { it["sku"] })
        assertEquals(listOf("SKU2"), Util.readExcelRows("out/split/cat-Світло.xlsx").map { it["sku"] })

        // ИМАГ specs go last, in the order they came
        val specs = (0 until 32).associate { (if (it % 2 == 0) "ИМАГ $it" else "Spec $it") to "$it" }
        // associate keeps insertion order, so the 32 specs are 16 ИМАГ keys (even numbers) and 16
        // Spec keys (odd numbers); the expected columns are the Spec keys sorted as strings ("Spec
        // 1", "Spec 11", …), then the ИМАГ keys as given.
        Writer().writeXlsx(products()[0].copy(specs = specs.toMutableMap()), "specs.xlsx")
        val columns = Util.readExcel("specs.xlsx").getSheetAt(0).getRow(0).map { it.stringCellValue }.drop(Writer.COLUMNS.size)
        val (images, others) = specs.keys.partition { it.startsWith("ИМАГ") }
        assertEquals(others.sorted() + images, columns)
    }

    @Test
    fun `xls and csv`() {
        // Deleting first ensures the read below sees this run's file; the name is passed without
        // its extension.
        File("w.xls").delete()
        Writer().writeXls(products(), "w")
        val sheet = Util.readExcel("w.xls").getSheetAt(0)
        assertEquals("Лампа", sheet.getRow(1).getCell(1).stringCellValue)
        // Header plus two products gives a last row index of 2.
        assertEquals(2, sheet.lastRowNum)

        // the rows of one highlight colour share a style: an xls book holds at most 4000
        val strip = products()[1]
        // The header is row 0, so row 4100 is the last of the 4100 products and must still carry
        // the fill.
        Writer().writeXls(List(4100) { strip.copy(sku = "S$it", highlightColor = IndexedColors.YELLOW.index) }, "many")
        assertEquals(IndexedColors.YELLOW.index, Util.readExcel("many.xls").getSheetAt(0).getRow(4100).getCell(0).cellStyle.fillForegroundColor)

        Writer().writeCsv(products(), "w.csv")
        val lines = File("w.csv").readText().split("\r\n", "\n")
        assertEquals("link,name,category,images,description,price,sku,parent,розница,availability,Колір,Потужність", lines[0])
        assertEquals("https://shop/strip,\"Стрічка, LED\",Світло,c.jpg,,50,SKU2,SKU1,,-,синій,,", lines[2])
    }

    @Test
    fun `yml feed keeps category ids between runs and reads back into the same products`() {
        // Without the file, every category gets a new id in this first run.
        File("categories.json").delete()
        Writer().offerID { it.sku }.writeXml(products(), "feed.xml")
        val first: Map<String, Map<String, String?>> = File("categories.json").readText().fromJson()
        // Both the full path and its parent segment are stored, and the parent's id is written as
        // the child's parent.
        assertEquals(setOf("Світло", "Світло/Лампи"), first.keys)
        assertEquals(first["Світло"]!!["id"], first["Світло/Лампи"]!!["parent"])

        val items = Util.readXmlItems("feed.xml", additionalTags = mapOf("Посилання" to "url"))
        assertEquals(listOf("Лампа", "Стрічка, LED"), items.map { it.name })
        assertEquals(listOf("Світло/Лампи", "Світло"), items.map { it.category })
        // The lamp reads back with its second price (90), while the strip, whose second price is
        // empty, keeps 50.
        assertEquals(listOf("90", "50"), items.map { it.price })
        assertEquals(listOf("a.jpg;b.jpg", "c.jpg"), items.map { it.images })
        assertEquals(listOf("SKU1", "SKU2"), items.map { it.sku })
        assertEquals(listOf(true, false), items.map { it.available })
        assertEquals(mapOf("Колір" to "синій", "Посилання" to "https://shop/strip", "GroupID" to "SKU1"), items[1].specs)
        assertEquals("<p>Опис</p>", items[0].description)

        // второй запуск: старые категории сохраняют id, новая получает следующий
        Writer().writeXml(listOf(products()[0].copy(category = "Світло/Стрічки")), "feed2.xml")
        // Each category from the first run must keep its id, and the new one gets an id larger
        // than all of them.
        val second: Map<String, Map<String, String?>> = File("categories.json").readText().fromJson()
        first.forEach { (k, v) -> assertEquals(v["id"], second[k]!!["id"]) }
        val newId = second["Світло/Стрічки"]!!["id"]!!.toLong()
        assertTrue(first.values.all { it["id"]!!.toLong() < newId })
        assertEquals(listOf("Світло/Стрічки"), Util.readXmlItems("feed2.xml").map { it.category })
    }
}
