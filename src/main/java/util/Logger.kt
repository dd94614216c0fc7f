/*
 * Each Logger creates a log directory named from the current time, down to the second, and
 * registers itself in a shared map under its constructor name. log() appends timestamped lines to
 * log.log in that directory and echoes them to stdout. A second logger with the same name replaces
 * the first in the map.
 */
package util

import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

class Logger(fileName: String) {

    companion object {
        private val loggerMap = mutableMapOf<String, Logger>()

        /**
         * Returns the live map rather than a copy.
         */
        fun getLoggers(): Map<String, Logger> {
            return loggerMap
        }
    }

    val writer: FileWriter

    val dir = "logs/" + SimpleDateFormat("dd-H-m-s").format(Date())
        .replace(" ", "_")
        .replace(",", "")
        .replace(":", "_") + '/'
    val filesDir = "$dir/files/"

    init {
        loggerMap[fileName] = this
        File(dir).mkdirs()
        File(filesDir).mkdirs()
        // логгеры, созданные в ту же секунду, дописывают в общий файл, а не стирают его
        writer = FileWriter("$dir/log.log", true)
    }

    fun log(data: Any) {
        val s = SimpleDateFormat("dd-H-m-s").format(Date())

        writer.write("[$s] $data\n")
        // Flushing after each line keeps the file current without an explicit close.
        writer.flush()
        println(data)
    }

}
