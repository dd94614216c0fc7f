/*
 * Runs ProductRemoval.main against the shop admin pages and checks which products remain in the
 * product table afterwards. A request to _reset is sent before main runs. The remaining listing is
 * fetched with the cookies from cookies.json.
 */
import auto.product_removal.ProductRemoval
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import util.Util.addCookies
import util.Util.connect

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ProductRemovalTest {

    @BeforeAll
    fun standIn() {
        stubs.StandIn.start()
        stubs.StandIn.workdir()
    }

    @Test
    fun `the Baja products found by the queries of delete are deleted, the others stay`() {
        "https://shop.example/_reset".connect().execute()
        // delete: "Pro" finds Squadron Pro (Baja) and D-Series Pro (Rigid), "550001" finds S2 Sport by its sku
        ProductRemoval.main(arrayOf())
        val all = "https://shop.example/webasyst/shop/?module=products&view=table&text=".connect()
            .addCookies("cookies.json").execute().body()
        // The names are pulled from the JSON text with a regex, in listing order.
        val left = Regex("\"name\": \"([^\"]+)\"").findAll(all).map { it.groupValues[1] }.toList()
        assertEquals(listOf("Rigid D-Series Pro", "Baja Designs XL80"), left)
    }
}
