/*
 * Converts product data between spreadsheets, XML feeds, scraped web pages and JSON, reading and
 * writing fixed file names in the working directory. Most routines read their input through Util
 * helpers, build either a DOM document or a list of Product values, and pass the list to Writer or
 * write the document directly. The routines share no fields and keep their own maps and counters.
 * The entry point fetches one page through a PythonPipe, saves it, and ends the process; the other
 * routines are not called from it.
 */
package unnamed

import com.google.gson.Gson
import org.apache.commons.io.input.BOMInputStream
import org.apache.poi.ss.usermodel.CellType
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFColor
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Connection
import org.jsoup.Jsoup
import java.awt.Color
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.util.Collections
import java.util.TreeMap
import javax.imageio.ImageIO
import kotlin.jvm.JvmStatic
import kotlin.math.roundToInt
import kotlin.system.exitProcess
import util.PythonPipe
import util.Util
import util.Util.addChild
import util.Util.connect
import util.Util.contentType
import util.Util.defaultUserAgent
import util.Util.fromJson
import util.Util.getString
import util.Util.gget
import util.Util.joinToString
import util.Util.parseHtml
import util.Util.print
import util.Util.readExcelRows
import util.Util.readLines
import util.Util.readString
import util.Util.readXml
import util.Util.readXmlString
import util.Util.remove
import util.Util.replaceLast
import util.Util.split
import util.Util.src
import util.Util.substringAfter
import util.Util.textFirst
import util.Util.toList
import util.Util.write
import util.Util.writeFile
import util.Util.xhr
import util.parser.Product
import util.parser.Writer
import util.parser.XmlReader

/**
 * Singleton holding every routine; only main carries the JVM static entry annotation.
 */
object Main {

    //region Technical
    @JvmStatic
    fun main(args: Array<String>) {

        // Cuts the description down to the part between the viber logo and the payment methods block
        fun String.clear(): String {
            // Wrapping the text in a body lets Jsoup parse it as a fragment, and the outerHtml of
            // the first matching image becomes the start cut marker.
            val html = "<body>$this</body>".parseHtml()
            val viber = html.select("img").firstOrNull { it.src().contains("viber-logo") }?.outerHtml()
            viber.print()
            val pay = html.select("*").firstOrNull { it.ownText().contains("Способи оплати") }?.outerHtml()
            val pay2 = html.select("*").firstOrNull { it.ownText().contains("Способы оплаты") }?.outerHtml()
            var res = this
            if (viber != null) {
                // Both the serialized tag and the variant produced by replaceLast are tried,
                // because Jsoup's serialized form need not match how the raw text spells the same
                // tag.
                res = res.substringAfter(viber)
                res = res.substringAfter(viber.replaceLast(">", "/>"))
            }
            // The headings are found with ownText, so only the element that directly holds the
            // heading text matches, not its ancestors; either language's heading ends the kept
            // text.
            if (pay != null) {
                res = res.substringBefore(pay)
            }
            if (pay2 != null) {
                res = res.substringBefore(pay2)
            }
            return res
        }

        // Turns empty or whitespace-only text into null so it can be used with the elvis operator.
        fun String.nullIfBlank() = ifBlank { null }

        val pipe = PythonPipe()
        pipe.passURL("https://rozetka.com.ua/ua/323206234/p323206234/").writeFile("s.html")
        pipe.close()
        exitProcess(0)
    }
    //endregion

    private fun t() {
        // Re-encodes w.webp as w.jpg through ImageIO, which reads WebP only when a reader plugin
        // for it is on the classpath; use closes the input stream.
        val inputWebPFile = File("w.webp")
        val outputJpgFile = File("w.jpg")
        val st = FileInputStream(inputWebPFile)
        st.use { ImageIO.write(ImageIO.read(it), "jpg", outputJpgFile) }
    }

    /**
     * Logs in to a portal, downloads its grid page and turns each table row into an offer element
     * of an XML document.
     */
    private fun db2cmsComUa() {
        val cookies = mutableMapOf<String, String>()
        // The first GET collects session cookies that the login POST must send back; putAll merges
        // both responses, and a later cookie replaces an earlier one of the same name.
        cookies.putAll("https://portal.example/?login".connect().defaultUserAgent().execute().cookies())
        cookies.putAll("https://portal.example/".connect().defaultUserAgent().xhr()
                .cookies(cookies).requestBody("login&name=user%40mail.example&password=PASSWORD_PLACEHOLDER")
                .contentType("application/x-www-form-urlencoded")
                .referrer("https://portal.example/?login")
                .method(Connection.Method.POST)
                .execute()
                .cookies())
        cookies.print()
        // maxBodySize(0) removes Jsoup's body size limit, so a long table is not cut off.
        val res = "https://portal.example/".connect().maxBodySize(0)
                .defaultUserAgent().cookies(cookies).gget()
        val s = res.outerHtml()
        s.writeFile("s.html")
        // Each name is both the td class read from a row and the child element written for the
        // offer, so this order fixes the child order.
        val headers = listOf("pn", "import", "sale", "uktzed", "code", "nazv", "price", "currency", "dostupno", "edizm", "sclad", "wait", "reserv")
        (if (File("template.xml").exists()) readXml("template.xml") else readXmlString(Util.template)).let { doc ->
            val offersElement = doc.getElementsByTagName("offers").item(0)
            // Offers are appended under the first offers element of the template, with one offer
            // per table body row.
            res.select("table.grid > tbody > tr").forEach { row ->
                val el = doc.createElement("offer")
                // The import and sale cells hold a check mark, which becomes "true" or "false";
                // every other cell is copied as text.
                headers.forEach { name ->
                    el.addChild(name, if (name == "import" || name == "sale") {
                        (row.textFirst(":root > td.$name") == "✔").toString()
                    } else {
                        row.textFirst(":root > td.$name")
                    })
                }
                offersElement.appendChild(el)
            }
            doc.write("db2.xml")
        }
    }

    /**
     * The output name replaces every ".xml" in the path, not only the extension; for example,
     * a.xml.xml becomes a.xlsx.xlsx.
     */
    fun xmlToExcel(file: String) {
        val items = Util.readXmlItems(file, "offer")
        Writer().skipColumns("main image", "price special", "parent").writeXlsx(items, file.replace(".xml", ".xlsx"))
    }

    /**
     * Same output as xmlToExcel, but the items come from readXmlItemsOther.
     */
    private fun xmlToExcelOther(file: String) {
        val items = Util.readXmlItemsOther(file)
        Writer().skipColumns("main image", "price special", "parent").writeXlsx(items, file.replace(".xml", ".xlsx"))
    }

    /**
     * Builds a weight-by-volume message matrix from the first sheet of m.xlsx and saves it as
     * matrix.json.
     */
    fun m() {
        val rows = Util.readExcel("m.xlsx").getSheetAt(0).rowIterator().asSequence().toList().toMutableList()
        val mat = mutableMapOf<String, Map<String, Map<String, Any>>>()
        // Column index of every volume header in the first row
        val volume = rows[0].cellIterator().asSequence().drop(1).mapIndexed { index, cell ->
            index + 1 to cell.stringCellValue
        }.toMap()
        // Each later row is one weight band whose first cell is stripped of the listed words and
        // spaces; for example, a cell reading "до 5 кг" gives the key "5".
        rows.drop(1).forEach {
            val weight = it.getString(0).remove("до", "кг", " ").let { w ->
                when {
                    w == "19000" -> "0-19000"
                    w.contains("больше") -> "28001-9007199254740991"
                    else -> w
                }
            }
            // For every volume column, the row's cell text becomes msg, while weight and volume
            // are always 0; a repeated weight key replaces the earlier row's map.
            mat[weight] = volume.map { (index, vol) ->
                vol to mapOf("msg" to it.getString(index), "weight" to 0, "volume" to 0)
            }.toMap()
        }
        Gson().toJson(mat).writeFile("matrix.json")
    }

    /**
     * Builds the categories, items and sizes sections of a shop XML from t.xlsx, keeping category
     * ids across runs through categories.json.
     */
    private fun writeXmlSpecial() {
        class Category(val name: String, val parent: String?, val id: String)
        class Size(val id: String, val item: String, val position: String, val name: String, val value: String, val qty: String)

        // Categories saved by earlier runs are loaded first, so their ids are reused instead of
        // being created again.
        val categories: MutableMap<String, Category> = readString("categories.json", "{}").fromJson<MutableMap<String, Category>>()
        // The counter resumes from the largest stored id, parsed from its text after "5846"; with
        // no stored categories it starts at 1, so the first new category gets 2.
        var id = categories.values.takeIf { it.isNotEmpty() }?.maxByOrNull { category -> category.id.toLong() }?.id?.substringAfter("5846")?.toLong() ?: 1L

        fun createCategory(name: String, parentId: String? = null): Category {
            // Pre-increment means each call uses up one id; callers register the result in
            // categories themselves.
            val newId = (++id).toString()
            return Category(name, parentId, newId)
        }

        // Categories are keyed by their full name path, e.g. "parent/child"
        fun getCategory(selector: String): Category {
            if (selector in categories) {
                return categories[selector]!!
            }
            val splitted = selector.split('/')
            // A selector without '/' is a top-level category and gets no parent.
            if (splitted.size == 1) {
                return createCategory(selector).apply {
                    categories[selector] = this
                }
            }
            val path = mutableListOf<Category>()
            // Walks the path from the root, creating each missing level with the previous level's
            // id as parent; for example, "A/B/C" looks up or creates "A", "A/B" and "A/B/C".
            splitted.forEach { sub ->
                if (path.isEmpty()) {
                    path += categories.computeIfAbsent(sub) {
                        createCategory(sub).apply { categories[sub] = this }
                    }
                } else {
                    val s = path.joinToString('/') { it.name } + "/$sub"
                    path += categories.computeIfAbsent(s) { key ->
                        createCategory(sub, path.last().id).apply { categories[key] = this }
                    }
                }
            }
            // The key rebuilt from the path names equals the selector, so this finds the deepest
            // level just added.
            return categories[path.joinToString('/') { it.name }]!!
        }

        // Angle brackets around header names are trimmed, so a column headed "<name>" is read as
        // name.
        val rows = readExcelRows("t.xlsx").map {
            it.mapKeys { (k, _) -> k.trim('<', '>') }
        }
        // Every row's category is registered before anything is written, so the saved JSON and the
        // categories section cover all categories the rows use.
        rows.map { it["category"] }.distinct().forEach {
            getCategory(it!!)
        }
        Gson().toJson(categories).writeFile("categories.json")
        readXmlString("<?xml version=\"1.0\" encoding=\"UTF-8\"?><shop><categories></categories><items></items><sizes></sizes></shop>").let { doc ->
            val catsElement = doc.getElementsByTagName("categories").item(0)
            // Each category becomes an element with its name as text and its id, plus parentId
            // only when it has a parent.
            categories.values.forEach {
                val el = doc.createElement("category")
                el.textContent = it.name
                el.setAttribute("id", it.id)
                if (it.parent != null) {
                    el.setAttribute("parentId", it.parent)
                }
                catsElement.appendChild(el)
            }
            val itemsElement = doc.getElementsByTagName("items").item(0)
            // sizes keeps the first row seen for each size id; idsWritten lets only the first row
            // of each item id append an item element, while later rows with that id can still add
            // sizes.
            val sizes = mutableMapOf<String, Size>()
            val idsWritten = mutableListOf<String>()
            rows.forEach { item ->
                val el = doc.createElement("item")
                el.attributes.setNamedItem(doc.createAttribute("id").apply {
                    textContent = item["item id"]
                })
                // These columns are either handled explicitly below or kept only in sizes; among
                // the copied columns, description is wrapped in CDATA.
                val skip = listOf("item id", "Артикул", "name", "image", "qty", "category",
                        "size id", "item", "position")
                item.mapKeys { (k, _) -> k.trim('<', '>') }.forEach { (k, v) ->
                    if (k !in skip) el.addChild(k, v, cdata = k == "description")
                }
                // The name column holds the item name before ';' and the size name after it; for
                // example, "Shirt;XL" gives item name Shirt and size name XL.
                el.addChild("name", item["name"]!!.substringBefore(';'))
                item.print()
                // Each ';'-separated link becomes its own image child.
                item["image"]!!.split(";").forEach { i ->
                    el.addChild("image", i)
                }
                el.addChild("category", getCategory(item["category"]!!).id)
                val sizeID = item["size id"]!!
                if (sizeID !in sizes) {
                    sizes[sizeID] = Size(sizeID, item["item"]!!, item["position"] ?: "",
                            item["name"]!!.substringAfter(';'), "", item["qty"]!!)
                }
                if (item["item id"]!! !in idsWritten) {
                    itemsElement.appendChild(el)
                    idsWritten += item["item id"]!!
                }
            }
            val sizesElement = doc.getElementsByTagName("sizes").item(0)
            // Sizes are written as attributes, and value is always empty.
            sizes.values.forEach {
                val el = doc.createElement("size")
                el.setAttribute("id", it.id)
                el.setAttribute("item", it.item)
                el.setAttribute("position", it.position)
                el.setAttribute("name", it.name)
                el.setAttribute("value", it.value)
                el.setAttribute("qty", it.qty)
                sizesElement.appendChild(el)
            }
            doc.write("convert.xml")
        }
    }

    /**
     * Reads every sheet of x.xlsx into Product values and writes them to all.xml with the
     * Ukrainian name and description columns included.
     */
    fun excelToXml() {
        val all = Util.readExcel("x.xlsx")
        val items = mutableListOf<Product>()
        val df = DataFormatter()
        all.sheetIterator().forEach { sheet ->
            "Sheet ${sheet.sheetName}".print()
            val rows = sheet.rowIterator().asSequence().toList()
            // Spec columns start at index 9, their names are in the header row
            val specsList = rows[0].cellIterator().asSequence().drop(9).mapIndexed { index, cell ->
                index + 9 to cell.stringCellValue
            }.toList()
            // Rows without a first cell, or whose ninth cell is absent or blank, are skipped.
            rows.drop(1).filter { row ->
                row.getCell(0) != null && row.getCell(8)?.let { it.stringCellValue.isNotBlank() } ?: false
            }.forEach { row ->
                val specs = mutableMapOf<String, String>()
                // DataFormatter keeps numbers and dates in their displayed form; absent spec cells
                // are left out rather than stored empty.
                specs.putAll(specsList.mapNotNull { p ->
                    val cell = row.getCell(p.first) ?: return@mapNotNull null
                    p.second to df.formatCellValue(cell)
                })
                specs["description_ua"] = row.getString(3, "")
                specs["name_ua"] = row.getString(1)
                specs["Коллекция"] = row.getString(4)
                items += Product(row.getString(0), row.getString(8), row.getString(6), row.getString(2),
                        row.getString(7).remove("\u00A0"), "", row.getString(5), "", true, specs)
            }
        }
        val writer = Writer().skipColumns("main image", "price special", "parent")
        // The writer is told to derive each offer id from the name_ua spec, which every product
        // built above has set.
        writer.offerID { it.specs["name_ua"]!! }
        writer.writeXml(items, "all.xml", listOf("name_ua", "description_ua"))
    }

    /**
     * Removes link, image, video and iframe elements with their contents; the wrapping body makes
     * body().html() return just the cleaned fragment.
     */
    private fun String.clearLinksAndImages(): String = "<body>$this</body>".parseHtml().run {
        listOf("a", "img", "video", "iframe").forEach {
            select(it).remove()
        }
        body().html()
    }

    /**
     * For each data row of the first sheet, downloads the first two ';'-separated links from
     * column 3 and stores the new file names in column 5.
     */
    private fun loadImages(wb: Workbook) = wb.getSheetAt(0).rowIterator().asSequence().drop(1).toList().run {
        forEachIndexed { rowIndex, row ->
            val sku = row.getString(7)
            println("Loading $sku, ${rowIndex + 1}/${size}")
            // Files are named from the SKU and link position; for example, SKU A1 with links x;y;z
            // saves images/A1-0.png and images/A1-1.png, and column 5 becomes "A1-0.png;A1-1.png".
            row.getString(3).split(';').take(2).mapIndexed { index, s ->
                Util.downloadFile(s, "images/$sku-$index.png", false)
                "$sku-$index.png"
            }.let {
                row.getCell(5).setCellValue(it.joinToString(";"))
            }
        }
    }

    /**
     * MD5 over the link without its fixed prefix, the value t and a fixed suffix, joined by '&';
     * "%02x" turns each signed byte into two lowercase hex digits, giving 32 characters.
     */
    private fun hash(link: String, t: Long) =
            MessageDigest.getInstance("MD5")
                    .digest("${link.remove("http://www.supplier.example/")}&$t&SALT_PLACEHOLDER".toByteArray())
                    .joinToString("") { "%02x".format(it) }

    /**
     * Keeps only the offers whose id attribute is listed in ids.txt and writes the result to
     * rem.xml.
     */
    fun removeOffersFromXml() {
        val doc = readXml("rm.xml")
        val e = readLines("ids.txt")
        val offers = doc.getElementsByTagName("offers").item(0)
        val elementsByTagName = doc.getElementsByTagName("offer")
        // The offers are iterated through toList rather than the live NodeList, which shrinks as
        // nodes are removed.
        toList(elementsByTagName).forEach { node ->
            if (node.attributes.getNamedItem("id").textContent !in e) {
                offers.removeChild(node)
            }
        }
        doc.write("rem.xml")
    }

    /**
     * Downloads two fixed feeds, re-saves them as decoded text, then converts each to a workbook
     * with a reader set up for that feed's layout.
     */
    private fun xmlToExcelLinks() {
        listOf("optomir" to "https://wholesale.example/feed.xml", "nicoletta" to "https://retail.example/retail_prices.xml").map { (name, link) ->
            println("Downloading $name...")
            Util.downloadFile(link, "$name.xml", true)
            // BOMInputStream strips a leading UTF-8 byte order mark by default; the first feed is
            // decoded as UTF-16LE, so its own mark survives as U+FEFF.
            val bs = BOMInputStream(FileInputStream("$name.xml")).use { it.readAllBytes() }
            var s = String(bs, if (name == "optomir") StandardCharsets.UTF_16LE else StandardCharsets.UTF_8)
            if (name == "optomir") {
                // The first feed gets a UTF-8 declaration and loses its first U+FEFF, which would
                // otherwise sit after that declaration.
                s = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n$s".replaceFirst("\uFEFF", "")
            }
            s.writeFile("$name.xml")
            println("Done")
            // The decoded text is passed on directly, so conversion does not reread the file.
            name to s
        }.forEach { (name, xmlString) ->
            println("Converting $name...")
            val reader = XmlReader()
            val tagsAsSpecs = mutableMapOf<String, String>()
            // The first feed takes categories directly and copies its size and quantity tags as
            // specs.
            if (name == "optomir") {
                reader.directCategory = true
                tagsAsSpecs["size"] = "size"
                tagsAsSpecs["quantity"] = "quantity"
            } else {
                reader.nameTag = "name_uk"
                reader.descriptionTag = "description"
                reader.categoriesSelector = CategoryNodeFilter
                reader.categoryId = CategoryIdReader
                reader.images = ImageLinks

                tagsAsSpecs += "Stock Quantity" to "stock_quantity"
                tagsAsSpecs += "Size" to "size"
                tagsAsSpecs += "Color" to "color"
                tagsAsSpecs += "link" to "link"
                tagsAsSpecs += "content_ru" to "content_ru"
                tagsAsSpecs += "content_uk" to "content_uk"
            }
            reader.tagsAsSpecs = tagsAsSpecs
            Writer().writeXlsx(name, reader.read(xmlString))
        }
    }

    /**
     * Downloads a product feed, reads offers with oldprice as an extra spec, and writes each group
     * returned by split(2) to its own file, numbered from 1.
     */
    private fun convertLiveyShop() {
        println("Скачивание файла...")
        val link = "https://shop.example/products_feed.xml?hash_tag=HASH_TAG_PLACEHOLDER&sales_notes=&product_ids=&label_ids=&exclude_fields=&html_description=1&yandex_cpa=&process_presence_sure=&languages=uk%2Cru&group_ids=&extra_fields="
        Util.downloadFile(link, "liveyshop-raw.xml")
        println("Изначальный файл сохранен как liveyshop-raw.xml")
        println("Конвертирование...")
        val items = Util.readXmlItems("liveyshop-raw.xml", additionalTags = mapOf("oldprice" to "oldprice"))
        items.split(2).forEachIndexed { i, products ->
            val file = "lovey-${i + 1}-converted.xml"
            val doc = readXmlString("<TgMall></TgMall>")
            val mainElement = doc.getElementsByTagName("TgMall").item(0)
            products.forEach { product ->
                val el = doc.createElement("products")
                el.addChild("name", product.name)
                // Only the last segment of the category path is kept.
                el.addChild("category", product.category.substringAfterLast('/'))
                // Descriptions are capped at 2500 characters.
                el.addChild("description", product.description.take(2500))
                // Availability is mapped to a fixed stock amount of 100 or 0.
                el.addChild("amount_available", if (product.available) "100" else "0")
                el.addChild("visibility", "true")
                el.addChild("pinned", "false")
                el.addChild("index", product.specs["id"]!!)
                val price = product.price.toFloat()
                // A set is used so an old price equal to the current one counts only once, and a
                // discount is computed only when the two prices differ.
                val prices = mutableSetOf(price)
                (product.specs["oldprice"] ?: "").let {
                    if (it.isNotBlank()) {
                        prices.add(it.toFloat())
                    }
                }
                var discount = "0"
                if (prices.size > 1) {
                    // Uses min and max, so order does not matter; price 80 with oldprice 100 gives
                    // 100 - 100*80/100 = 20, and so does price 100 with oldprice 80.
                    discount = "${(100 - 100 * prices.minOrNull()!! / prices.maxOrNull()!!).roundToInt()}"
                }

                el.addChild("discount", discount)
                // Float toString writes the price with a decimal part, for example 80.0.
                el.addChild("price", price.toString())
                product.images.split(";").forEach {
                    el.addChild("images", it)
                }
                mainElement.appendChild(el)
            }
            doc.write(file)
            println("Новый файл сохранен как $file")
        }
        println("Готово")
    }

    /**
     * ignoreContentType is needed because Jsoup otherwise rejects non-HTML content types such as
     * images.
     */
    fun downloadImage(link: String, file: String) {
        // Request headers are read from the file "h", one "Name: value" per line
        val resultImageResponse = Jsoup.connect(link)
                .headers(readLines("h").associate { it.substringBefore(':') to it.substringAfter(": ") }.print())
                .userAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/107.0.0.0 Safari/537.36")
                .ignoreContentType(true).method(Connection.Method.GET).execute()
        // The response body is written to the file byte for byte.
        val out = FileOutputStream(File(file))
        out.write(resultImageResponse.bodyAsBytes())
        out.close()
    }

    /**
     * Fills each group of data rows in the first sheet that share the same transform key with its
     * own colour, then saves to result. By default the key is the trimmed text of the given cell,
     * so rows lacking that cell all share the key "".
     */
    fun highlightDuplicates(file: String, result: String, cell: Int, transform: (Row?) -> Any = {
        val c = it?.getCell(cell)
        c?.setCellType(CellType.STRING)
        c?.stringCellValue?.trim() ?: ""
    }) {
        // Nine levels per channel give 9 × 9 × 9 = 729 palette entries.
        val values = intArrayOf(0, 32, 64, 96, 128, 160, 192, 224, 255)
        // Palette ordered from the brightest colour to the darkest
        val colours = TreeMap<Long, Color>(Collections.reverseOrder())
        for (r in values) {
            for (g in values) {
                for (b in values) {
                    val brightness = ((r + g + b) / 3).toLong()
                    // Brightness fills the top bits, so the descending map orders colours
                    // brightest first, and the channel bits only separate equal brightness; no two
                    // channel triples share a score.
                    val colourScore = (brightness shl 24) + (r shl 8) + (g shl 16) + b
                    colours[colourScore] = Color(r, g, b)
                }
            }
        }
        val wb = Util.readExcel(file) as XSSFWorkbook
        // groupBy keeps first-seen key order, so colours are handed out in sheet order.
        val rows = wb.getSheetAt(0).rowIterator().asSequence().toList().drop(1).groupBy(transform)
        // Prints how many keys occur more than once.
        rows.filter { it.value.size > 1 }.size.print()
        val colors = colours.entries.iterator()
        // The brightest entry is white and is skipped, so no group gets a white fill.
        colors.next()
        rows.values.forEach {
            if (it.size > 1) {
                val w = colors.next()
                // Each duplicate group gets its own style, applied to every defined cell in its
                // rows.
                val color = wb.createCellStyle()
                color.setFillForegroundColor(XSSFColor(w.value, null))
                color.fillPattern = FillPatternType.SOLID_FOREGROUND
                it.forEach { row ->
                    row.cellIterator().forEach { c ->
                        c.cellStyle = color
                    }
                }
            }
        }
        FileOutputStream(result).use { wb.write(it) }
        wb.close()
    }
}
