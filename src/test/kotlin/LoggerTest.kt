import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import util.Logger

class LoggerTest {

    @Test
    fun `lines are written to logs of the start time, log log`() {
        val logger = Logger("collect")
        logger.log("Collected 2 products")
        val time = "\\d{2}-\\d{1,2}-\\d{1,2}-\\d{1,2}"
        assertTrue(logger.dir.matches(Regex("logs/$time/")), logger.dir)
        assertTrue(File(logger.filesDir).isDirectory)
        val text = File(logger.dir, "log.log").readText()
        assertTrue(text.matches(Regex("\\[$time] Collected 2 products\n")), text)
    }
}
