/*
 * End-to-end tests that run four scraper programs' main methods and check the Excel files they
 * write, column by column. Each test first deletes its output file and drops the named cached
 * pages, then reads the first sheet into Row objects. Expected article lists reflect the items the
 * programs skip through their exists lists and the further pages they follow, as the inline notes
 * state.
 */
import auto.alpharexusa.AlpharexusaCom
import auto.bajadesigns.BajaDesigns
import auto.dv8offroad.DV8Offroad
import auto.iconwheels.IconWheels
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import util.Util
import util.Util.getString

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CarProgramsTest {

    @BeforeAll
    fun setUp() {
        stubs.StandIn.start()
        stubs.StandIn.workdir()
    }

    /**
     * Cells are kept as ordered header-value pairs rather than a map, because repeated headers
     * such as the image columns must all survive.
     */
    private class Row(val cells: List<Pair<String, String>>) {
        /**
         * Returns the first cell with that header, and throws NoSuchElementException when the
         * header is absent.
         */
        operator fun get(key: String) = cells.first { it.first == key }.second
        /**
         * Collects every non-empty value under a repeated header, in column order.
         */
        fun all(key: String) = cells.filter { it.first == key && it.second.isNotEmpty() }.map { it.second }
        val keys get() = cells.map { it.first }
    }

    // Rows of the workbook's first sheet; the image columns share one header, so they are kept as pairs
    private fun read(file: String): List<Row> {
        val rows = Util.readExcel(file).getSheetAt(0).toList()
        // stringCellValue requires text header cells; a numeric header cell would throw.
        val head = rows[0].map { it.stringCellValue }
        // Cells are read through Util's getString, so a missing cell reads as an empty string.
        return rows.drop(1).map { r -> Row(head.mapIndexed { i, h -> h to r.getString(i) }) }
    }

    // Fresh pages: drops the cached pages of the given hosts (or cache names) and the output
    private fun fresh(output: String, vararg names: String) {
        // Deleting the output first makes the assertions read this run's file, not a leftover.
        File(output).delete()
        stubs.StandIn.dropCache(*names)
    }

    @Test
    fun alpharex() {
        fresh("alpharex-all.xlsx", "alpharexusa.com")
        // Removing alpharex.txt keeps a leftover link list from steering the first run; the second
        // run writes one on purpose.
        File("alpharex.txt").delete()
        AlpharexusaCom.main(arrayOf())
        val rows = read("alpharex-all.xlsx")
        // 880131 (page 1) is in exists.txt; 880130 comes from page 2
        assertEquals(listOf("880130", "670020"), rows.map { it["Код артикула"] })
        // Destructuring relies on the row order asserted just above.
        val (nova, luxx) = rows
        assertEquals("NOVA-Series LED Headlights", nova["категория"])
        assertEquals("1199.99", nova["Цена"])
        assertEquals("649.95", luxx["Цена"])
        // The auto cell is a brace-wrapped comma list of year||make||model entries; stripping the
        // braces and splitting gives the 12 entries counted below.
        val auto = nova["auto"].removeSurrounding("{", "}").split(",")
        assertTrue(auto.containsAll(listOf("2015||Ford||F-150", "2020||Ford||F-150", "2018||Dodge||Ram 1500", "2019||Ram||1500 Classic")))
        assertEquals(12, auto.size)
        assertTrue("2014||Chevrolet||Silverado 1500" in luxx["auto"])
        assertEquals("Конвертер для передних фар Ford F-150/Dodge Ram 1500 15-20 AlphaRex 880130", nova["Наименование"])
        assertEquals("Конвертер для задних фонарей Chevrolet Silverado 1500 14-18 AlphaRex 670020", luxx["Наименование"])
        assertEquals("AlphaRex 670020 Tail Lights Converters Chevrolet Silverado 1500 14-18", luxx["Наименование товара (en_US)"])
        assertEquals("alpharex-880130-series-headlights-ford-f-150-dodge-ram-1500-15-20", nova["Ссылка на витрину"])
        assertEquals("alpharex-670020-series-led-tail-lights-chevrolet-silverado-1500-14-18", luxx["Ссылка на витрину"])
        assertEquals(listOf("Перед", "Зад"), rows.map { it["Сторона установки"] })
        assertEquals("15-20 Ford F150/18-20 Ram 1500", nova["Примечание"])
        assertEquals("Поликарбонат", nova["Housing Material"])
        assertEquals("{Белый,Янтарный}", nova["Цвет света"])
        assertEquals("Красный", luxx["Lens Color"])
        assertEquals("<p>Sequential <span>NOVA</span> LED projector headlights.</p>", nova["Описание"])
        assertEquals(
            listOf("https://alpharexusa.com/wp-content/uploads/670020-1.jpg", "https://alpharexusa.com/wp-content/uploads/670020-desc.jpg"),
            luxx.all("Изображения товаров")
        )
        // the next run takes its links from alpharex.txt
        File("alpharex.txt").writeText("https://alpharexusa.com/product/luxx-series-led-tail-lights-chevy-silverado/")
        // The second run overwrites alpharex-all.xlsx and must hold only the product from the
        // listed link.
        AlpharexusaCom.main(arrayOf())
        assertEquals(listOf("670020"), read("alpharex-all.xlsx").map { it["Код артикула"] })
    }

    @Test
    fun bajaDesigns() {
        // Here cache names are dropped, not a host.
        fresh("baja-raw.xlsx", "s2proledpod", "squadronsportledpod", "rockerswitchkit")
        BajaDesigns.main(arrayOf())
        val rows = read("baja-raw.xlsx")
        // 557803 is in exists
        assertEquals(listOf("480001", "480003", "557801", "640500"), rows.map { it["Код артикула"] })
        // Only three of the four rows are destructured; the switch kit is checked through the list
        // assertions.
        val (spot, amber, squadron) = rows
        // the switch kit is of no series
        assertEquals(listOf("S2 Pro", "S2 Pro", "Squadron Sport", ""), rows.map { it["Series"] })
        assertEquals(listOf("189.95", "199.95", "149.95", "39.95"), rows.map { it["Цена"] })
        assertEquals("S2 Pro LED Auxiliary Light Pod", spot["original name"])
        assertEquals(listOf("Spot", "Wide Cornering", "Driving/Combo", ""), rows.map { it["Тип луча"] })
        assertEquals("Amber", amber["Цвет линз"])
        assertEquals("1,940", spot["Световой поток, Лм"])
        assertEquals("3\"", spot["Размер фары"])
        assertEquals("29", squadron["Мощность Вт."])
        assertEquals("3.3\" L x 2.9\" H", amber["Точный размер"])
        // These source columns must be absent from the output.
        assertFalse("Lighting Quantity" in spot.keys || "Light Pattern" in spot.keys)
        assertEquals("https://www.bajadesigns.com/media/480003-install.pdf", amber["File 0"])
        assertEquals("http://youtu.be/s2Pr0vid", spot["Адрес видео на YouTube или Vimeo 0"])
        assertEquals("480101", spot["Recommended"])
        // Several notes go into Примечание and Примечание1, in source order.
        assertEquals(listOf("Sold individually", "Mount: Bracket"), listOf(spot["Примечание"], spot["Примечание1"]))
        assertEquals("Application: Universal", squadron["Примечание"])
        // The note is appended to the description as its own paragraph after a newline.
        assertEquals("<p>S2 Pro pod, <span>7 modes</span>.</p>\n<p>NOTE: Sold individually</p>", spot["Описание (en_US)"])
        // the variant's own image goes first
        assertEquals(
            listOf("https://cdn.bajadesigns.com/s2-spot-1280.jpg", "https://cdn.bajadesigns.com/s2-front-1280.jpg"),
            spot.all("Изображения товаров")
        )
        assertEquals("https://cdn.bajadesigns.com/s2-amber-1280.jpg", amber.all("Изображения товаров").first())
    }

    @Test
    fun dv8Offroad() {
        fresh("dv8.xlsx", "dv8offroad.com")
        DV8Offroad.main(arrayOf())
        val rows = read("dv8.xlsx")
        // LBGL-01 is in exists; FS-15 comes from page 2 of its collection
        assertEquals(listOf("FBJL-03", "RRJT-01"), rows.map { it["Код артикула"] })
        // The order asserted above makes the first row the bumper and the second the rack.
        val (bumper, rack) = rows
        assertEquals(listOf("Bumper", "Overland Rack"), rows.map { it["Type"] })
        assertEquals(listOf("FS-15", "Overland"), rows.map { it["Series"] })
        assertEquals("Перед", bumper["Сторона установки"])
        assertEquals("2020-2024: Jeep Gladiator JT, Jeep Wrangler JL", bumper["Fitment"])
        assertEquals("Steel", bumper["Material"])
        assertEquals("71 lbs", bumper["Weight"])
        assertEquals("Black Powder Coat", rack["Finish"])
        assertEquals("https://youtu.be/fS15vId", bumper["Адрес видео на YouTube или Vimeo"])
        assertEquals("https://dv8offroad.com/files/FBJL-03-install.pdf", bumper["File 0"])
        val desc = bumper["Описание (en_US)"]
        // The description keeps the intro paragraph and a Winch: line but leaves out the material
        // value, which has its own Material column.
        assertTrue(desc.startsWith("<p>Stubby bumper with winch mount.</p>") && "Winch:" in desc && "Steel" !in desc)
        assertEquals(
            listOf("https://dv8offroad.com/cdn/fbjl-03-1.jpg", "https://dv8offroad.com/cdn/fbjl-03-2.jpg"),
            bumper.all("Изображения товаров")
        )
    }

    @Test
    fun iconWheels() {
        fresh("icon-raw.xlsx", "iconvehicledynamics.com")
        IconWheels.main(arrayOf())
        val rows = read("icon-raw.xlsx")
        assertEquals(listOf("1817858045GB", "1817857345SB"), rows.map { it["Код артикула"] })
        // The \$ escape stops Kotlin string templating; prices keep their dollar sign in this
        // output.
        assertEquals(listOf("\$339.00", "\$319.00"), rows.map { it["Цена"] })
        assertEquals(listOf("0mm", "+25mm"), rows.map { it["Offset"] })
        assertEquals(listOf("Bronze", "Satin Black"), rows.map { it["Finish"] })
        assertEquals(listOf("Rebound", "Rebound"), rows.map { it["Series"] })
        // No Price column may appear; the price sits under Цена.
        assertFalse("Price" in rows[0].keys)
        assertEquals("<p>The Rebound is a 6-spoke wheel in Satin Black.</p>", rows[1]["Описание"])
        assertEquals(
            listOf("https://www.iconvehicledynamics.com/media/rebound-black-front.jpg", "https://www.iconvehicledynamics.com/media/rebound-black-side.jpg"),
            rows[1].all("Изображения товаров")
        )
    }
}
