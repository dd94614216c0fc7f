package util

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class PythonPipe {

    val p = ProcessBuilder("python", "s.py").start()
    val out = BufferedWriter(OutputStreamWriter(p.outputStream))
    val input = BufferedReader(InputStreamReader(p.inputStream))

    fun close() {
        out.write("close\n")
        out.flush()
        input.readLine()
        p.destroy()
    }

    // The script writes its answer to the "transfer" file and signals completion with a line
    fun passURL(url: String): String {
        println("Passed $url")
        out.write("$url\n")
        out.flush()
        println("Read...")
        input.readLine()
        return Util.readString("transfer")
    }

}
