/*
 * Runs RigidIndustries.main once, before all tests, into a cleared rigid directory, then checks
 * the per-category workbooks it writes. The @BeforeAll step loads Bar-Rigid.xlsx and
 * Pod-Rigid.xlsx into the bar and pod fields, keyed by the Код артикула column, so each test looks
 * rows up by sku. The tests only read those maps and rigid.json, so their order does not matter.
 */
import auto.rigid.RigidIndustries
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import util.Util
import java.io.File

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RigidIndustriesTest {
    private lateinit var bar: Map<String, Map<String, String>>
    private lateinit var pod: Map<String, Map<String, String>>

    @BeforeAll
    fun run() {
        stubs.StandIn.start()
        stubs.StandIn.workdir()
        // Removing the old directory means the file-set assertion sees only the workbooks of this
        // run.
        File("rigid").deleteRecursively()
        RigidIndustries.main(arrayOf())
        fun read(category: String) =
            Util.readExcelRows("rigid/$category-Rigid.xlsx").associateBy { it["Код артикула"]!! }
        bar = read("Bar")
        pod = read("Pod")
    }

    @Test
    fun `listings are crawled page by page and written per category, Backlit into Pod`() {
        // only the categories with products get a workbook
        assertEquals(setOf("Bar-Rigid.xlsx", "Pod-Rigid.xlsx"), File("rigid").list()!!.toSet())
        // 90133 is on the second page of the Bar listing
        assertEquals(setOf("120313", "90133"), bar.keys)
        assertEquals(setOf("212113", "20641"), pod.keys)
        assertEquals("Pod", pod["20641"]!!["category"])
        val links = Util.readString("rigid.json")
        // rigid.json keeps Backlit as its own category of links, even though its product lands in
        // the Pod workbook.
        assertTrue(links.contains("\"Backlit\":[\"https://www.rigidindustries.com/ignite-backlit-pod.html\"]"), links)

        // columns from add-rigid.xlsx by Part Number, empty for a sku it lacks
        assertEquals("615529120313", bar["120313"]!!["UPC (GTIN) Code"])
        assertEquals("Yes", bar["120313"]!!["Prop 65 Warning Required? "])
        assertEquals("Ignite", pod["20641"]!!["Product Family"])
        assertEquals("", bar["90133"]!!["UPC (GTIN) Code"])
    }

    @Test
    fun `spec headers are mapped and their values normalised`() {
        val e = bar["120313"]!!
        // The English spec headers are replaced by the mapped columns, not kept alongside them.
        listOf("Beam Pattern", "Wattage", "Raw Lumens", "Light Size").forEach { assertFalse(it in e.keys, it) }
        assertEquals("точечный/заливающий", e["Тип луча"])
        assertEquals("сценический", bar["90133"]!!["Тип луча"])
        assertEquals("широкий", pod["20641"]!!["Тип луча"])
        // dual-mode values: the larger one
        assertEquals("188", e["Мощность Вт."])
        assertEquals("9304", e["Световой поток, Лм"])
        assertEquals("3154", pod["212113"]!!["Световой поток, Лм"])
        assertEquals("", bar["90133"]!!["Световой поток, Лм"]) // "cannot measure"
        assertEquals("20\"", e["Размер фары"])
        assertEquals("E-Series", e["Series"])
        assertEquals("D-Series", pod["212113"]!!["Series"])
        assertEquals("Prop65 Warning", e["California Residents:"])
        assertEquals("", bar["90133"]!!["California Residents:"])
        assertEquals("LED", e["Тип товаров"])
    }

    @Test
    fun `fitment, selectors and name rules, page parts and video`() {
        val e = bar["120313"]!!
        // RAPTOR fitment: removed from the model, kept as the sub model
        assertEquals("{2017||Ford||F-150,2018||Ford||F-150}", e["auto"])
        assertEquals("Raptor", e["Sub model"])
        assertEquals("", bar["90133"]!!["auto"])
        assertEquals("Bar", e["Exact Selector"])

        val chase = bar["90133"]!!
        // The rear bar gets Rear added to its selector and Зад as its side.
        assertEquals("Bar, Rear", chase["Exact Selector"])
        assertEquals("Зад", chase["Сторона установки"])
        assertEquals("RGBW", chase["Подсветка"])
        val pair = pod["212113"]!!
        assertEquals("2PC Set", pair["Количество"])
        assertEquals("Скрытый монтаж", pair["Тип монтажа"])
        // The set reads 2PC Set, while a single pod gets an empty Количество.
        assertEquals("", pod["20641"]!!["Количество"])

        // the gallery's first video, else the default one
        assertEquals("https://www.youtube.com/watch?v=e5eRiESpro0", e["Адрес видео на YouTube или Vimeo"])
        assertEquals("https://youtu.be/XVI5BbD3eNU", chase["Адрес видео на YouTube или Vimeo"])
        // The installation PDF fills the first Файл column.
        assertEquals("https://www.rigidindustries.com/media/amfile/e-series-install.pdf", e["Файл 0"])
        assertEquals("629.99", e["Цена"])
        assertEquals("E-Series PRO 20\" Spot Flood Combo Light Bar", e["original name"])
        val description = e["Описание"]!!
        assertTrue(description.startsWith("<p>The E-Series PRO") && "<p><b>Features</b></p>" in description &&
            "<p><b>Product Comes With</b></p>" in description, description)
        // Links and class attributes of the page are expected to be gone from the description
        // HTML.
        assertFalse("LEARN MORE" in description || "class=" in description, description)
    }
}
