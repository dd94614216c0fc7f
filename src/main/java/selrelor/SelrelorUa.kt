/*
 * Scrapes product data from selrelor.ua and saves it as a spreadsheet. main reads a console
 * command that picks where product URLs come from: the site's sitemap (all) or a local file
 * (file). If Russian is chosen, it rewrites the URLs to Russian pages. Collector then calls
 * product on each URL. Next, each product's semicolon-joined image URLs are downloaded and
 * renamed. Finally, all products go to an xlsx file whose name includes the language.
 */
package selrelor

import java.io.File
import kotlin.system.exitProcess
import util.Util.connect
import util.Util.downloadAndConvertImages
import util.Util.exists
import util.Util.gget
import util.Util.href
import util.Util.htmlFirst
import util.Util.ownTextFirst
import util.Util.remove
import util.Util.textFirst
import util.parser.Collector
import util.parser.Collector.Companion.Language
import util.parser.Product
import util.parser.Writer

object SelrelorUa {

    @JvmStatic
    fun main(args: Array<String>) {
        println("all - все товары")
        println("file - по ссылкам из файла")

        // An unknown command ends the process with exit code 1 before any network access.
        val links = when (readln()) {
            "all" -> SelrelorUa.all()
            "file" -> SelrelorUa.file()
            else -> {
                println("Неизвестная команда")
                exitProcess(1)
            }
        }

        val lng = Collector.handleLanguage(*arrayOf("ua", "ru"))
        // the sitemap lists the ukrainian pages, switch them to the russian version
        val prolinks = if (lng == Language.RU) {
            // Only URLs containing "uk/product/" change; other URLs from a file pass through
            // unchanged.
            links.map { it.replace("uk/product/", "ru/product/") }
        } else {
            links
        }

        println("Всего товаров: ${prolinks.size}")
        println("Парсинг...")

        val products = Collector { it: String -> listOf(SelrelorUa.product(it)) }.collectProducts(prolinks)

        println("Парсинг завершен, скачивание фото...")

        for ((index, product) in products.withIndex()) {
            println("$index/${products.size}")

            var ind = 0

            product.images = downloadAndConvertImages(
                fileName = "selrelor_${product.sku}",
                images = product.images.split(";"),
                retry = 1,
                names = {
                    // source url, download path, final image name
                    Triple(it, "images/${product.sku}_${it.substringAfterLast('/')}", "images/${product.sku.takeLast(4)}@${++ind}.jpg")
                }
            ).joinToString(";")
        }

        Writer().writeXlsx("selrelor-$lng.xlsx", products)

        println("Товары записаны в selrelor-$lng.xlsx")
    }

    fun product(link: String): Product {
        val doc = link.gget()

        // Insertion order follows the page. The second putAll overwrites any characteristic key
        // that the text tab repeats.
        val props = LinkedHashMap<String, String>()

        props.putAll(
            doc.select("div.card-tabs__characteristic-content tr")
                .toList()
                .filter { it.childrenSize() > 1 }
                .map { it.child(0).text().trim() to it.child(1).text().trim() }
        )

        props.putAll(
            doc.select("div.card-tabs__text-content > div")
                .toList()
                .filter { it.childrenSize() > 1 }
                .map { it.child(0).text().trim() to it.child(1).href() }
        )

        return Product(
            name = doc.textFirst("h1.card-header__headline"),
            category = doc.select("ul.breadcrumbs__list a").drop(1).joinToString("/") { it.text() },
            images = doc.select("li.card-header__card-images-item a").href("https://selrelor.ua/").joinToString(";"),
            description = doc.htmlFirst("div.card-header__card-info-text", ""),
            price = doc.ownTextFirst("div.card-header__card-price-new", "").remove(' '),
            priceSpecial = "",
            sku = doc.textFirst("span.card-header__card-articul-text-value"),
            parent = "",
            available = !doc.exists("div.card-header__card-status--notavailable"),
            specs = props,
            link = link
        )
    }

    private fun file(): Collection<String> {
        println("Введите название файла")
        val file = File(readln())
        if (!file.exists()) {
            println("Файл не найден")
            exitProcess(1)
        }
        // Each line is used as a URL as it stands; blank lines are kept.
        return file.readLines()
    }

    private fun all(): Collection<String> {
        return "https://selrelor.ua/sitemap.xml".connect()
            .ignoreContentType(true)
            .execute().parse()
            .select("loc")
            .filter { "uk/product/" in it.text() }
            .map { it.text() }
    }

}
