/*
 * Drives helper functions of Main on workbooks, XML and text files that each test writes into the
 * working directory. The sheet helper zips the header with each row into a map and passes the list
 * to Util.writeRowsXlsx, so header and row values must line up by position. Results are read back
 * with the Util readers or as plain text and compared cell by cell.
 */
import java.io.File
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.xssf.usermodel.XSSFCellStyle
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import unnamed.Main
import util.Util
import util.Util.fromJson

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class MainHelpersTest {

    @BeforeAll
    fun standIn() {
        stubs.StandIn.start()
        stubs.StandIn.workdir()
    }

    private fun sheet(file: String, header: List<String>, vararg rows: List<String>) =
        Util.writeRowsXlsx(rows.map { header.zip(it).toMap() }, file)

    @Test
    fun `excelToXml turns x xlsx into all xml, xmlToExcel reads it back`() {
        // Deleting categories.json makes excelToXml run without category ids left by an earlier
        // run.
        File("categories.json").delete()
        sheet("x.xlsx", listOf("Название", "Назва", "Описание", "Опис", "Коллекция", "Артикул", "Фото", "Цена", "Категория", "Цвет"),
            listOf("Фара", "Фара UA", "<p>Яркая</p>", "<p>Яскрава</p>", "Pro", "BD-1", "a.jpg;b.jpg", "1\u00A0200", "Свет/Фары", "белый"),
            listOf("Без категории", "Без UA", "", "", "", "BD-2", "", "5", "", ""))
        Main.excelToXml()
        val xml = File("all.xml").readText()
        assertTrue("<name_ua>Фара UA</name_ua>" in xml && "<description_ua><![CDATA[<p>Яскрава</p>]]></description_ua>" in xml, xml)

        Main.xmlToExcel("all.xml")
        val rows = Util.readExcelRows("all.xlsx")
        assertEquals(1, rows.size)
        val row = rows[0]
        // The price loses its no-break-space grouping: 1 200 becomes 1200. The value expected
        // under sku is the Назва text.
        assertEquals(listOf("Фара", "Свет/Фары", "a.jpg;b.jpg", "<p>Яркая</p>", "1200", "Фара UA", "белый", "Pro"),
            listOf("name", "category", "images", "description", "price", "sku", "Цвет", "Коллекция").map { row[it] })
        assertTrue(listOf("price special", "parent", "name_ua").none { it in row }, row.keys.toString())
    }

    @Test
    fun `m turns the weight and volume table into matrix json`() {
        // The first column holds weight labels and the other header cells name volume columns, so
        // each later row is one weight band.
        sheet("m.xlsx", listOf("Вес", "до 1 м3", "до 2 м3"),
            listOf("до 100 кг", "A", "B"), listOf("до 19000 кг", "C", "D"), listOf("больше 28000 кг", "E", "F"))
        Main.m()
        val matrix: Map<String, Map<String, Map<String, Any>>> = File("matrix.json").readText().fromJson()
        assertEquals(listOf("100", "0-19000", "28001-9007199254740991"), matrix.keys.toList())
        assertEquals(mapOf("msg" to "D", "weight" to 0.0, "volume" to 0.0), matrix["0-19000"]!!["до 2 м3"])
        assertEquals("E", matrix["28001-9007199254740991"]!!["до 1 м3"]!!["msg"])
    }

    @Test
    fun `removeOffersFromXml keeps only the offers of ids txt`() {
        // ids.txt lists offers 1 and 3, and the result is read from rem.xml, not from the input
        // file.
        File("rm.xml").writeText("<yml_catalog><shop><offers><offer id=\"1\"/>\n<offer id=\"2\"/><offer id=\"3\"/></offers></shop></yml_catalog>")
        File("ids.txt").writeText("1\n3\n")
        Main.removeOffersFromXml()
        assertEquals(listOf("1", "3"), Regex("<offer id=\"(\\d+)\"").findAll(File("rem.xml").readText()).map { it.groupValues[1] }.toList())
    }

    @Test
    fun `downloadImage sends the headers of h`() {
        // the shop gives its pictures only to a Referer of its own
        File("h").writeText("Referer: https://shop.example/webasyst/shop/\nAccept: image/png\n")
        val path = "wa-data/public/shop/products/101/101.970.png"
        // The file h gives one header per line as name: value. The saved image is compared byte
        // for byte with the file under stubs/sites in project.root.
        Main.downloadImage("https://shop.example/$path", "img.png")
        val served = File(System.getProperty("project.root"), "stubs/sites/shop.example/$path")
        assertArrayEquals(served.readBytes(), File("img.png").readBytes())
    }

    @Test
    fun `highlightDuplicates fills the rows sharing a cell with one colour`() {
        // The third sku has spaces around A1 yet counts as a duplicate of the first, and column 0
        // is the one compared.
        sheet("dup.xlsx", listOf("sku", "name"), listOf("A1", "x"), listOf("B2", "y"), listOf(" A1 ", "z"))
        Main.highlightDuplicates("dup.xlsx", "dup-marked.xlsx", 0)
        val rows = Util.readExcel("dup-marked.xlsx").getSheetAt(0)
        // Rows 1 to 3 skip the header, and the cells checked are in column 1, so the fill reaches
        // cells other than the compared one.
        val styles = (1..3).map { rows.getRow(it).getCell(1).cellStyle as XSSFCellStyle }
        assertEquals(listOf(FillPatternType.SOLID_FOREGROUND, FillPatternType.NO_FILL, FillPatternType.SOLID_FOREGROUND), styles.map { it.fillPattern })
        assertEquals(styles[0].fillForegroundColorColor.argbHex, styles[2].fillForegroundColorColor.argbHex)
        assertNotEquals("FFFFFFFF", styles[0].fillForegroundColorColor.argbHex)
    }
}
