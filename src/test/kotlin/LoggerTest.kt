/*
 * Checks that two Loggers created together write timestamped lines to log.log under a logs
 * directory named after the start time, and that filesDir exists as a directory.
 */
import java.io.File
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import util.Logger

class LoggerTest {

    @Test
    fun `lines are written to logs of the start time, log log`() {
        val logger = Logger("collect")
        // a second logger of the same second writes to the same file without emptying it
        val errors = Logger("errors")
        logger.log("Collected 2 products")
        errors.log("Failed 1 link")
        val time = "\\d{2}-\\d{1,2}-\\d{1,2}-\\d{1,2}"
        assertTrue(logger.dir.matches(Regex("logs/$time/")), logger.dir)
        assertTrue(File(logger.filesDir).isDirectory)
        val text = File(logger.dir, "log.log").readText()
        // Loggers made on either side of a second boundary get different dirs, so the second line
        // is expected only when both dirs match.
        val lines = if (errors.dir == logger.dir) "\\[$time] Collected 2 products\n\\[$time] Failed 1 link\n" else "\\[$time] Collected 2 products\n"
        assertTrue(text.matches(Regex(lines)), text)
    }
}
