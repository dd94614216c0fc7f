/*
 * Fetches products for a batch of items by calling the supplied collectProduct on each one, either
 * sequentially or on a fixed thread pool, and merges the results into one list. Both batch methods
 * pass each item through a private retry loop that decides, for each exception, whether to retry,
 * pause, or give up and record the item in notCollected. The companion reads a language and a
 * command from standard input until a valid, allowed value is entered.
 */
package util.parser

import java.net.SocketTimeoutException
import java.util.Collections
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.jsoup.HttpStatusException
import util.Util
import util.Util.print

/**
 * The default collectProduct throws NotImplementedError, so it must be replaced before collecting.
 */
class Collector<T>(
    var collectProduct: (T) -> Collection<Product> = { TODO("Set CollectProduct") }
) {

    //worker count for collectProductsAsync, must be at least 1
    var threads = 2

    //if true, unlimited retry on timeout
    var ignoreTimeout = true

    // With 5, failures one to five each get a 3000 ms pause and a retry, and the sixth gives up,
    // so each item gets at most six calls.
    var retryAmount = 5

    // Pause in milliseconds between attempts, used only when ignoreAllErrors is true.
    var errorRetryTimeout: Long = 0

    var ignoreAllErrors = false

    var skip404 = true

    var log = true

    // Items whose retry loop ended by throwing. It is cleared by each batch call and synchronized
    // because pool threads add to it.
    val notCollected: MutableSet<T> = Collections.synchronizedSet(LinkedHashSet<T>())

    var timeout: (() -> Long)? = { 0 }

    fun threads(v: Int) = apply { threads = v }

    fun timeout(v: () -> Long) = apply { timeout = v }

    fun ignoreAllErrors(v: Boolean) = apply { ignoreAllErrors = v }

    fun errorRetryTimeout(v: Long) = apply { errorRetryTimeout = v }

    fun ignoreTimeout(v: Boolean) = apply { ignoreTimeout = v }

    fun retryAmount(v: Int) = apply { retryAmount = v }

    fun skip404(v: Boolean) = apply { skip404 = v }

    fun log(v: Boolean) = apply { log = v }

    // Returns the first successful result, or rethrows after adding link to notCollected.
    private fun collProd(link: T): Collection<Product> {
        var times = 0

        do {
            try {
                return collectProduct(link)
            } catch (e: Exception) {
                if (skip404 && e is HttpStatusException && e.statusCode == 404) {
                    notCollected += link
                    throw e
                }

                "ERR $link".print()
                e.printStackTrace(System.err)

                times++

                if (times > retryAmount || ignoreAllErrors) {
                    // When ignoreAllErrors is set, every error except a skipped 404 is retried
                    // without limit, bypassing both retryAmount and the 3000 ms pause.
                    if (ignoreAllErrors) {
                        if (errorRetryTimeout > 0)
                            Thread.sleep(errorRetryTimeout)
                        continue
                    } else if (e !is SocketTimeoutException || !ignoreTimeout) {
                        notCollected += link
                        throw e
                    }
                    // Reached only by a SocketTimeoutException with ignoreTimeout set, which
                    // retries at once and without limit.
                    continue
                }

                "Retrying $link".print()
                Thread.sleep(3000)
            }
        } while (true)
    }

    // Results arrive in completion order, not input order. An item whose retry loop throws ends
    // its task with no products, and the exception does not reach the caller.
    fun collectProductsAsync(list: Collection<T>): List<Product> {
        notCollected.clear()

        if (threads < 1)
            throw IllegalArgumentException("Threads < 1 ($threads)")

        val items = CopyOnWriteArrayList<Product>()
        val pool = Executors.newFixedThreadPool(threads)
        val counter = AtomicInteger()

        for (item in list) {
            pool.execute {
                items += collProd(item)

                // The counter counts successes only, so N is not the item's input position.
                if (log) println("Collected $item (N-${counter.incrementAndGet()}); total: ${items.size}")
            }
        }

        pool.shutdown()
        // shutdown first rejects new tasks, so awaiting termination can finish once all queued
        // items have run.
        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
        return items
    }

    fun collectProducts(item: T) = collectProducts(listOf(item))

    fun collectProducts(list: Collection<T>): List<Product> {
        notCollected.clear()
        // i is the item's input position, and a failed item yields an empty list so later items
        // still run.
        val items = list.mapIndexed { i, item ->
            val res = try {
                collProd(item).also { res ->
                    if (log) "$item (N-$i) collected".print()
                    // The pause follows successes only.
                    timeout?.invoke()?.let { Thread.sleep(it) }
                }
            } catch (e: Exception) {
                if (log) System.err.println("$item (N-$i) ERROR")

                emptyList()
            }
            res
        }.flatten()

        return items
    }

    companion object {

        fun new(collectProduct: (String) -> Collection<Product> = { TODO("Set CollectProduct") }) = Collector(collectProduct)

        fun handleLanguage(
            vararg available: String = Language.values().map { it.name.lowercase() }.toTypedArray()
        ) = handleLanguage(available.toList())

        /**
         * available is compared with lowercase enum names, so uppercase entries never match.
         */
        fun handleLanguage(
            available: Collection<String> = Language.values().map { it.name.lowercase() }
        ): Language {
            var lng: Language? = null

            while (lng == null) {
                println("Enter language (${available.joinToString(", ")})")
                lng = try {
                    Language.valueOf(readln().uppercase())
                } catch (e: Exception) {
                    null
                }

                if (lng == null) {
                    println("Unknown language")
                    continue
                }
                if (lng.name.lowercase() !in available) {
                    println("Language $lng not available")
                    lng = null
                }
            }

            return lng!!
        }

        /**
         * Loops until the input names a Command whose lowercase name is not in unavailable.
         */
        fun handleDefaultCommand(vararg unavailable: String): Command {
            println("Enter command")
            var command: Command? = null

            while (command == null) {
                printCommands(*unavailable)

                command = try {
                    Command.valueOf(readln().uppercase())
                } catch (e: Exception) {
                    null
                }

                if (command == null) {
                    println("Unknown command")
                    continue
                }
                if (command.name.lowercase() in unavailable) {
                    println("Command ${command.name} not available")
                    command = null
                }

            }

            when (command) {
                Command.ALL -> println("Collecting all site...")
                Command.CATEGORY -> println("Enter link to category")
                Command.FILE -> println("Enter file name")
                Command.SEARCH -> println("Enter search query")
                Command.LINK -> println("Enter link to product")
                else -> {}
            }

            return command
        }

        enum class Command {
            ALL, CATEGORY, FILE, SEARCH, LINK
        }

        enum class Language {
            UA, RU, BOTH
        }

        /**
         * The keys must equal the lowercase Command names for this list to agree with the check in
         * handleDefaultCommand.
         */
        private fun printCommands(vararg unavailable: String) {
            println("Available commands:")
            mapOf(
                "all" to "Whole site",
                "category" to "By category link",
                "file" to "Links from file",
                "search" to "Search",
                "link" to "Single link",
            ).filterKeys { it !in unavailable }.forEach { (k, v) -> println("$k - $v") }
        }
    }
}
