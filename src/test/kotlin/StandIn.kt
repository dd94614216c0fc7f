package stubs

import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

/** Starts the stand-in sites (stubs/sites.py) for the tests and prepares their working folder. */
object StandIn {
    /**
     * The build must pass project.root. Without it the first use of StandIn fails.
     */
    private val root = File(System.getProperty("project.root") ?: error("project.root is not set"))
    /**
     * The port defaults to 8899 when https.proxyPort is not set.
     */
    private val port = (System.getProperty("https.proxyPort") ?: "8899").toInt()
    private val dataFiles = listOf("s.py", "sub4.json", "specs_translation.json", "mapping.json")

    /**
     * Any failure to connect within one second, including refusal, counts as not listening.
     */
    private fun listening() = try {
        Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 1000) }
        true
    } catch (e: Exception) {
        false
    }

    /** Starts stubs/sites.py unless something listens on the port; it is stopped when the JVM exits. */
    @Synchronized
    fun start() {
        // A server already on the port is reused, so repeated calls start at most one. Its output
        // is appended to the log.
        if (!listening()) {
            val log = File(root, "target/sites-test.log")
            log.parentFile.mkdirs()
            val process = ProcessBuilder("python3", File(root, "stubs/sites.py").path, "$port")
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(log))
                .start()
            // The process outlives single tests, so it is destroyed only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        }
        val trustStore = File(root, "stubs/.tls/truststore.p12")
        val end = System.currentTimeMillis() + 30_000
        // Waits up to 30 s, polling every 100 ms, until both the port answers and the trust store
        // exists.
        while (!(listening() && trustStore.exists())) {
            check(System.currentTimeMillis() < end) { "stand-in sites not up on port $port, see target/sites-test.log" }
            Thread.sleep(100)
        }
    }

    /** Runs a program whose main ends the JVM as a child process in the current folder, with these answers on its input. */
    fun runMain(mainClass: String, vararg answers: String): Pair<Int, String> {
        // The child gets the same proxy and trust store settings. An unset property is passed as
        // the text "null".
        val props = listOf("https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword").map { "-D$it=${System.getProperty(it)}" }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(listOf(java, "-cp", "$root/target/classes:$root/target/lib/*") + props + mainClass)
            .redirectErrorStream(true).start()
        // Closing the input after the last answer gives the child end of input instead of a wait.
        process.outputStream.use { it.write(answers.joinToString("\n", postfix = "\n").toByteArray()) }
        // Reading all output before waitFor keeps a full pipe from blocking the child.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    /** Drops the pages getCached kept in cache/ whose names hold one of these (hosts or cache names). */
    fun dropCache(vararg names: String) =
        File("cache").listFiles { f -> names.any { it in f.name } }?.forEach { it.delete() }

    /** Copies the data files of the repository root and stubs/work/ into the current folder. */
    fun workdir() {
        val here = File(".")
        // Existing copies are overwritten, and a data file missing from the root is skipped.
        dataFiles.map { File(root, it) }.filter { it.isFile }.forEach { it.copyTo(File(here, it.name), true) }
        File(root, "stubs/work").takeIf { it.isDirectory }?.copyRecursively(here, true)
    }
}
