/*
 * Unit tests for the CarUtil helpers: reading and writing brace-wrapped value lists, normalizing
 * year||make||model entries, building car and year labels, fixing cab sub-models, translating and
 * cleaning specs, and preparing names, links, descriptions and image columns. Each test builds
 * Products in memory through the product helper and checks the resulting specs. setUp only calls
 * workdir once; the sub-model rules checked below come from sub4.json.
 */
import org.apache.poi.ss.usermodel.IndexedColors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import util.CarUtil.fixSpecs
import util.CarUtil.fixSubModel4
import util.CarUtil.fromCarString
import util.CarUtil.getNameCar
import util.CarUtil.getNameYear
import util.CarUtil.prepare
import util.CarUtil.toCarString
import util.CarUtil.transformCars
import util.CarUtil.translateSpecs
import util.parser.Product

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class CarUtilTest {

    @BeforeAll
    fun setUp() {
        stubs.StandIn.workdir()
    }

    /**
     * Every other constructor argument is an empty string or false; only description and specs
     * vary. specs is a fresh mutable map, so the methods under test can change it.
     */
    private fun product(vararg specs: Pair<String, String>, description: String = "") =
        Product("", "", "", description, "", "", "", "", false, mutableMapOf(*specs))

    @Test
    fun carStrings() {
        // Braces mark a list, while a bare value, even "12,5" with its comma, stays a single
        // element.
        assertEquals(setOf("2019||Ram||1500", "2020||Ram||1500"), "{2019||Ram||1500,2020||Ram||1500}".fromCarString())
        assertEquals(setOf("12,5"), "12,5".fromCarString())
        assertEquals(setOf("Spot"), "Spot".fromCarString())
        // Writing reverses this: one element gets no braces, and none gives an empty string.
        assertEquals("{a,b}", listOf("a", "b").toCarString())
        assertEquals("a", listOf("a").toCarString())
        assertEquals("", emptyList<String>().toCarString())
    }

    @Test
    fun transformCarsRules() {
        // Wrangler gains a generation suffix by year: 2006 TJ, 2018 JK, 2019 JL.
        assertEquals(
            setOf("2006||Jeep||Wrangler TJ", "2018||Jeep||Wrangler JK", "2019||Jeep||Wrangler JL"),
            transformCars(listOf("2006||Jeep||Wrangler", "2018||Jeep||Wrangler", "2019||Jeep||Wrangler")).toSet()
        )
        // 2500 HD loses HD and appears under both the Ram and the Dodge make.
        assertEquals(setOf("2017||Ram||2500", "2017||Dodge||Ram 2500"), transformCars(listOf("2017||Ram||2500 HD")).toSet())
        // 2019+ Ram 1500: Classic next to older years, else New Model
        assertEquals(
            setOf("2018||Dodge||Ram 1500", "2018||Ram||1500", "2019||Dodge||Ram 1500 Classic", "2019||Ram||1500 Classic"),
            transformCars(listOf("2018||Dodge||Ram 1500", "2019||Dodge||Ram 1500")).toSet()
        )
        // A lone 2020 Ram 1500 becomes New Model under both makes.
        assertEquals(setOf("2020||Ram||1500 New Model", "2020||Dodge||Ram 1500 New Model"), transformCars(listOf("2020||Ram||1500")).toSet())
        // "all" passes through untouched, and list order is kept.
        assertEquals(listOf("all", "2019||Ram||1500"), transformCars(listOf("all", "2019||Ram||1500")))
        // An entry whose three parts are all empty turns into "all".
        assertEquals(listOf("all"), transformCars(listOf("||||")))
    }

    @Test
    fun carAndYearNames() {
        // The same truck under Ram and Dodge is named once, as Dodge Ram 1500.
        assertEquals("Dodge Ram 1500", getNameCar(listOf("2019||Ram||1500", "2019||Dodge||Ram 1500 Classic")))
        // Models sharing a make and base name merge their suffixes with a slash, as JK/JL.
        assertEquals("Jeep Wrangler JK/JL", getNameCar(listOf("2018||Jeep||Wrangler JK", "2019||Jeep||Wrangler JL")))
        // Different makes are joined by a slash, and one make's models share the base name, as
        // Silverado 1500/2500.
        assertEquals(
            "Ford F-150/Chevrolet Silverado 1500/2500",
            getNameCar(listOf("2015||Ford||F-150", "2015||Chevrolet||Silverado 1500", "2016||Chevrolet||Silverado 2500"))
        )
        assertEquals("", getNameCar(listOf("all")))
        // The year label runs from the lowest to the highest year as two-digit years: 2015 to 2020
        // give 15-20, a single year gives 19, and "all" gives an empty string.
        assertEquals("15-20", getNameYear(listOf("2020||Ford||F-150", "2015||Ford||F-150", "2017||Ram||1500")))
        assertEquals("19", getNameYear(listOf("2019||Ram||1500")))
        assertEquals("", getNameYear(listOf("all")))
    }

    @Test
    fun subModel4() {
        // 2010-2013 GMC 1500: Double Cab is an Extended Cab then; Mega Cab is not in sub4.json
        val gmc = product(
            "auto" to "{2010||Chevrolet||Silverado 1500,2013||Chevrolet||Silverado 1500}",
            "Sub model4" to "{Regular Cab,Double Cab,Mega Cab}"
        ).fixSubModel4()
        // Changed cab values are reported in the ADDED, REMOVED and ORIGINAL columns, and the
        // product is highlighted light yellow.
        assertEquals("{Regular Cab,Extended Cab}", gmc.specs["Sub model4"])
        assertEquals("Extended Cab", gmc.specs["Sub model4 ADDED"])
        assertEquals("Double Cab, Mega Cab", gmc.specs["Sub model4 REMOVED"])
        assertEquals("Regular Cab, Double Cab, Mega Cab", gmc.specs["Sub model4 ORIGINAL"])
        assertEquals(IndexedColors.LIGHT_YELLOW.index, gmc.highlightColor)

        val ford = product("auto" to "2016||Ford||F-150", "Sub model4" to "Standard,SuperCrew Cab").fixSubModel4()
        // For the 2016 F-150, Standard becomes Regular Cab and SuperCrew Cab becomes SuperCrew,
        // yet no report columns or highlight are expected.
        assertEquals("{Regular Cab,SuperCrew}", ford.specs["Sub model4"])
        assertFalse(ford.specs.keys.any { it.startsWith("Sub model4 ") })
        assertNull(ford.highlightColor)
    }

    @Test
    fun translateSpecsByFile() {
        val p = product(
            "Light Pattern" to "Spot",
            "Lens Color" to "Clear,Amber",
            "Материал" to "Mild Steel",
            "Цвет" to "Black",
            "Защита от воды и пыли" to "Rated IP68 waterproof"
        ).translateSpecs(false)
        // English keys are renamed to Russian ones and their values translated; each item of a
        // comma list is translated and rewrapped in braces.
        assertEquals("Дальний", p.specs["Тип луча"])
        assertEquals("{Прозрачный,Янтарный}", p.specs["Цвет линз"])
        assertEquals("Сталь", p.specs["Материал"])
        // Mild Steel becomes Сталь, while Black under Цвет stays untranslated, and the IP rating
        // is pulled out of the text.
        assertEquals("Black", p.specs["Цвет"])
        assertEquals("IP68", p.specs["Защита от воды и пыли"])
        assertFalse("Light Pattern" in p.specs || "Lens Color" in p.specs)
    }

    @Test
    fun fixSpecsNumbers() {
        val p = product(
            "Мощность Вт." to "21 / 42",
            "Потребление тока (Ампер)" to "1.75",
            "Световой поток, Лм" to "1,940",
            "Срок службы (часы)" to "50,000"
        ).fixSpecs()
        // Expected: of 21 / 42 only 42 remains, 1.75 loses its point to become 175, and thousand
        // separators are dropped.
        assertEquals("42", p.specs["Мощность Вт."])
        assertEquals("175", p.specs["Потребление тока (Ампер)"])
        assertEquals("1940", p.specs["Световой поток, Лм"])
        assertEquals("50000", p.specs["Срок службы (часы)"])
    }

    @Test
    fun prepareNamesAndUrl() {
        val jeep = product(
            "auto" to "{2007||Jeep||Wrangler JK,2018||Jeep||Wrangler JK}",
            "Наименование" to "Фары  LED / Jeep Wrangler JK 4WD",
            "Наименование товара (en_US)" to "LED Headlights w/DRL Jeep Wrangler JK 4WD 07-18",
            "Описание (en_US)" to "<p class=\"x\"></p>",
            "Sub model4 ADDED" to "Extended Cab",
            "Изображения товаров 3" to "https://x.com/a b.jpg",
            description = "<p style=\"color: #fff\">Text</p>"
        )
        val empty = product()
        listOf(jeep, empty).prepare()
        // Double spaces collapse, spaces around the slash go, and 4WD is dropped.
        assertEquals("Фары LED/Jeep Wrangler JK", jeep.specs["Наименование"])
        // A space is inserted after w/, and 4WD is removed from the English name too.
        assertEquals("LED Headlights w/ DRL Jeep Wrangler JK 07-18", jeep.specs["Наименование товара (en_US)"])
        assertEquals("", jeep.specs["Sub model3"])
        // The store link is a lowercase hyphen slug of the English name without the year part.
        assertEquals("led-headlights-w-drl-jeep-wrangler-jk", jeep.specs["Ссылка на витрину"])
        // Inline style attributes are stripped, and an empty English paragraph becomes an empty
        // string.
        assertEquals("<p>Text</p>", jeep.description)
        assertEquals("", jeep.specs["Описание (en_US)"])
        assertFalse("Sub model4 ADDED" in jeep.specs)
        // Image columns are renumbered from 0 and spaces in URLs are percent-encoded.
        assertEquals("https://x.com/a%20b.jpg", jeep.specs["Изображения товаров 0"])
        // A product with no auto spec gets "all".
        assertEquals("all", empty.specs["auto"])
    }
}
