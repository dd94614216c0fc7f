/*
 * Shared helpers for the scrapers: file and JSON I/O through Gson, Excel reading and writing
 * through Apache POI, DOM-based XML feed reading and writing, Jsoup fetching with a disk page
 * cache, image download with JPEG conversion, HTML selection shortcuts, and string and collection
 * utilities. Many are extension functions, so callers bring them into scope with with(Util) or
 * imports. The object holds two pieces of shared state: the cell formatter and a weak map from
 * connections to cache names. getCached looks a connection up in that map, so setCacheFilename
 * must run on the same Connection before getCached for a custom name to apply.
 */
package util

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.awt.image.BufferedImage
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.StringReader
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.Collections
import java.util.WeakHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.apache.commons.text.StringEscapeUtils
import org.apache.poi.ss.usermodel.Cell
import org.apache.poi.ss.usermodel.DataFormatter
import org.apache.poi.ss.usermodel.Row
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.ss.usermodel.WorkbookFactory
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import org.jsoup.Connection
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.select.Elements
import org.openqa.selenium.By
import org.openqa.selenium.WebDriver
import org.w3c.dom.Node
import org.w3c.dom.NodeList
import unnamed.CategoryIdReader
import unnamed.CategoryIdTextMapper
import unnamed.CategoryNodeFilter
import unnamed.ImageLinks
import unnamed.PictureUrlJoiner
import util.parser.Product
import util.parser.XmlReader

object Util {

    //region Files and JSON
    // Скелет YML каталога, который заполняют Writer.writeXml и Main
    val template = """<?xml version="1.0" encoding="UTF-8"?>
<yml_catalog date="">
<shop>
<categories></categories>
<offers></offers>
</shop>
</yml_catalog>"""

    /**
     * When a default is given and the file is missing, the default is returned; with no default, a
     * missing file makes readText throw.
     */
    fun readString(file: String, default: String? = null): String =
        if (default != null && !File(file).exists()) default else File(file).readText()

    /**
     * Same default rule as readString, with the text split into lines.
     */
    fun readLines(file: String, default: List<String>? = null): List<String> =
        if (default != null && !File(file).exists()) default else File(file).readLines()

    /**
     * Overwrites the whole file, in UTF-8, which is File.writeText's default charset.
     */
    fun String.writeFile(file: String) = File(file).writeText(this)

    /**
     * Lines are joined with \n, leaving no trailing newline.
     */
    fun Iterable<String>.writeFile(file: String) = joinToString("\n").writeFile(file)

    fun toJsonAndWriteFile(obj: Any?, file: String) = obj.toJson().writeFile(file)

    fun Any?.toJson(): String = Gson().toJson(this)

    /**
     * The reified T and the anonymous TypeToken subclass keep the generic arguments, so a
     * List<Map<String, Any?>> is built with its element types rather than as raw collections.
     * Untyped JSON numbers still arrive as Double.
     */
    inline fun <reified T> String.fromJson(): T = Gson().fromJson(this, object : TypeToken<T>() {}.type)

    @Suppress("UNCHECKED_CAST")
    fun <T> castTo(obj: Any?): T = obj as T
    //endregion

    //region Excel
    private val formatter = DataFormatter().apply { setUseCachedValuesForFormulaCells(true) }

    /**
     * The input stream is closed once WorkbookFactory.create returns; the workbook itself stays
     * open and belongs to the caller.
     */
    fun readExcel(file: String): Workbook = FileInputStream(file).use { WorkbookFactory.create(it) }

    // Строки первого листа, ключи - заголовки первой строки
    fun readExcelRows(file: String): List<Map<String, String>> {
        // POI's row iterator yields only rows that physically exist, so fully blank rows are
        // absent rather than empty. On an empty sheet, first() on the next line throws.
        val rows = readExcel(file).getSheetAt(0).rowIterator().asSequence().toList()
        // lastCellNum is one past the last cell index, so a header row with cells A to C gives
        // indices 0, 1 and 2. Missing header cells become empty strings through getString.
        val headers = rows.first().let { head -> (0 until head.lastCellNum).map { head.getString(it) } }
        // Each data row maps every header to its cell text, or to an empty string when the cell is
        // absent. With duplicate headers, the last column wins, because associate keeps the last
        // pair.
        return rows.drop(1).map { row -> headers.withIndex().associate { (i, header) -> header to row.getString(i, "") } }
    }

    fun writeRowsXlsx(rows: Collection<Map<String, String>>, file: String) {
        // The header list is the union of all row keys in first-seen order, so rows with different
        // key sets still line up in shared columns.
        val headers = rows.flatMap { it.keys }.distinct()
        val wb = XSSFWorkbook()
        val sheet = wb.createSheet()
        val head = sheet.createRow(0)
        headers.forEachIndexed { i, header -> head.createCell(i).setCellValue(header) }
        rows.forEachIndexed { j, values ->
            val row = sheet.createRow(j + 1)
            // A key missing from a row is written as an empty cell, so every row has a cell under
            // every header.
            headers.forEachIndexed { i, header -> row.createCell(i).setCellValue(values[header] ?: "") }
        }
        // The write happens inside use, so the file stream is closed even when write throws.
        FileOutputStream(file).use { wb.write(it) }
        wb.close()
    }

    /**
     * Fallback order: the formatted cell text, then the default, then an empty string. A missing
     * cell with no default therefore reads as an empty string.
     */
    fun Row.getString(index: Int, default: String? = null): String = getCell(index)?.str() ?: default ?: ""

    /**
     * The shared formatter shows the cached results of formula cells instead of evaluating them.
     * When ifNaEmpty is given, blank text and N/A markers in any letter case are replaced; for
     * example, str("-") on a cell showing "#n/a" returns "-".
     */
    fun Cell.str(ifNaEmpty: String? = null): String = formatter.formatCellValue(this).let {
        if (ifNaEmpty != null && (it.isBlank() || it.equals("#N/A", true) || it.equals("N/A", true))) ifNaEmpty else it
    }
    //endregion

    //region XML
    fun readXml(file: String): org.w3c.dom.Document =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(File(file))

    /**
     * The InputSource over a StringReader makes the argument be parsed as XML characters, not
     * taken as a file path or URI.
     */
    fun readXmlString(xml: String): org.w3c.dom.Document =
        DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(org.xml.sax.InputSource(StringReader(xml)))

    // Товары из YML фида: категории по categoryId, картинки из picture, параметры из param
    fun readXmlItems(file: String, itemTag: String = "offer", additionalTags: Map<String, String> = emptyMap()): List<Product> =
        XmlReader().apply {
            this.itemTag = itemTag
            categoryId = CategoryIdTextMapper
            images = PictureUrlJoiner
            tagsAsSpecs = additionalTags
            // Specs come only from the item's direct param children, keyed by their name
            // attribute. Every param must carry a name, because getNamedItem returns null
            // otherwise and the chain throws. A later param with the same name overwrites an
            // earlier one.
            specs = { node ->
                toList(node.childNodes).filter { it.nodeName == "param" }
                    .associate { it.attributes.getNamedItem("name").textContent to it.textContent }
            }
        }.readFile(file).toList()

    // Фид с categories_uk, category_id и image_link
    fun readXmlItemsOther(file: String): List<Product> =
        XmlReader().apply {
            // Only the category selection, category id and image strategies are set here; itemTag
            // and specs are left as XmlReader sets them.
            categoriesSelector = CategoryNodeFilter
            categoryId = CategoryIdReader
            images = ImageLinks
        }.readFile(file).toList()

    fun org.w3c.dom.Document.write(file: String) {
        // The default transformer copies the DOM unchanged; encoding and indentation are set
        // before the stream is opened, and use closes the stream after the transform.
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8")
        transformer.setOutputProperty(OutputKeys.INDENT, "yes")
        FileOutputStream(file).use { transformer.transform(DOMSource(this), StreamResult(it)) }
    }

    fun org.w3c.dom.Element.addChild(
        name: String,
        text: String,
        vararg attributes: Pair<String, String>,
        cdata: Boolean = false
    ): org.w3c.dom.Element {
        // The child is created by the parent's own document, because DOM refuses to append a node
        // owned by another document. With cdata set, the text goes into a CDATA section, so HTML
        // inside it is kept unescaped. The child is returned so further children can be nested
        // under it.
        val child = ownerDocument.createElement(name)
        attributes.forEach { (k, v) -> child.setAttribute(k, v) }
        child.appendChild(if (cdata) ownerDocument.createCDATASection(text) else ownerDocument.createTextNode(text))
        appendChild(child)
        return child
    }

    /**
     * Looks only at the nodes in the list itself, not their descendants, and returns null when no
     * node has that name.
     */
    fun NodeList.first(tag: String): Node? = toList(this).firstOrNull { it.nodeName == tag }

    fun NodeList.textFirst(tag: String): String? = first(tag)?.textContent

    /**
     * Copies the live NodeList into a List of its current items.
     */
    fun toList(nodes: NodeList): List<Node> = (0 until nodes.length).map { nodes.item(it) }
    //endregion

    //region HTTP
    private const val USER_AGENT =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"

    /**
     * Weak keys let an entry vanish once its Connection is garbage collected; the synchronized
     * wrapper serializes single get and put calls across threads.
     */
    private val cacheNames = Collections.synchronizedMap(WeakHashMap<Connection, String>())

    fun String.connect(): Connection = Jsoup.connect(this)

    fun Connection.defaultUserAgent(): Connection = userAgent(USER_AGENT)

    fun Connection.xhr(): Connection = header("X-Requested-With", "XMLHttpRequest")

    fun Connection.contentType(value: String): Connection = header("Content-Type", value)

    // Куки из JSON файла, выгруженного из браузера: [{"name": ..., "value": ...}]
    fun Connection.addCookies(file: String): Connection = apply {
        // Each cookie's name and value go through toString, so a missing key becomes the text
        // "null".
        readString(file).fromJson<List<Map<String, Any?>>>().forEach { cookie(it["name"].toString(), it["value"].toString()) }
    }

    fun setCacheFilename(connection: Connection, name: String) {
        // The lookup is by the Connection object itself, so this must run on the same instance
        // that later calls getCached.
        cacheNames[connection] = name
    }

    /**
     * With no ignoreErrors, Jsoup's get throws on an HTTP error status.
     */
    fun String.gget(): Document = connect().gget()

    // ignoreErrors: страница с кодом ошибки (например 404 после последней страницы) читается, а не бросает исключение
    fun Connection.gget(ignoreErrors: Boolean = false): Document {
        // ignoreHttpErrors is only switched on here, never off, so a connection reused after one
        // such call keeps ignoring errors.
        if (ignoreErrors) ignoreHttpErrors(true)
        return get()
    }

    fun String.getCached(): Document = connect().getCached()

    // Страница сохраняется в папке cache/ и в следующий раз читается оттуда
    fun Connection.getCached(): Document {
        // The cache key is the full request URL, query included, so for example ?page=2 gets its
        // own file.
        val url = request().url().toString()
        // A name set through setCacheFilename takes priority over the URL-derived name.
        val file = File("cache", cacheNames[this] ?: cacheName(url))
        if (file.exists()) {
            // A cached page is parsed with its URL as the base URI, so absUrl still resolves
            // relative links. The cache never expires: a file that exists is always used.
            return Jsoup.parse(file, "UTF-8", url)
        }
        val doc = get()
        // mkdirs runs after a successful get, so the folder exists on the first fetch, and a
        // failed request writes no file.
        file.parentFile.mkdirs()
        file.writeText(doc.outerHtml())
        return doc
    }

    // Имя файла из всего URL, разные URL - разные файлы
    private fun cacheName(url: String): String = URLEncoder.encode(url, "UTF-8").let {
        // Example: a URL that encodes to 250 characters keeps its first 150 characters and gets
        // the 32 hex digits of the MD5 of the whole encoded string, 182 characters in all. Encoded
        // URLs of 200 characters or fewer are used unchanged.
        if (it.length <= 200) it
        else it.take(150) + MessageDigest.getInstance("MD5").digest(it.toByteArray()).joinToString("") { b -> "%02x".format(b) }
    }

    fun download(connection: Connection, file: String) {
        // ignoreContentType lets non-HTML bodies such as images through, and maxBodySize(0) lifts
        // Jsoup's body size limit, so large files arrive whole.
        val bytes = connection.ignoreContentType(true).maxBodySize(0).execute().bodyAsBytes()
        // absoluteFile is taken first because a bare file name has a null parentFile.
        File(file).absoluteFile.parentFile.mkdirs()
        File(file).writeBytes(bytes)
    }

    // overwrite = false: уже скачанный файл не скачивается снова
    fun downloadFile(url: String, file: String, overwrite: Boolean = false) {
        // Only existence is checked, not size or content.
        if (!overwrite && File(file).exists()) return
        download(url.connect().defaultUserAgent(), file)
    }

    /**
     * Скачивает картинки и переводит их в JPEG
     * @param names по ссылке возвращает ссылку, путь для скачивания и путь итогового .jpg
     * @return пути итоговых картинок
     */
    fun downloadAndConvertImages(
        fileName: String,
        images: List<String>,
        retry: Int = 0,
        names: (String) -> Triple<String, String, String>
    ): List<String> = images.filter { it.isNotBlank() }.mapNotNull { image ->
        val (url, downloaded, converted) = names(image)
        (0..retry).firstNotNullOfOrNull {
            // Attempts run over 0..retry, so retry = 2 allows up to three tries. The first attempt
            // that returns a path ends the loop, and an image that fails every try is dropped by
            // mapNotNull.
            try {
                download(url.connect().defaultUserAgent(), downloaded)
                // ImageIO.read returns null for formats it cannot decode. That null fails at
                // source.width and is caught like any other error.
                val source = ImageIO.read(File(downloaded))
                // Drawing onto a fresh RGB image over a white background flattens transparency,
                // since JPEG has no alpha channel.
                val rgb = BufferedImage(source.width, source.height, BufferedImage.TYPE_INT_RGB)
                rgb.createGraphics().apply { drawImage(source, 0, 0, java.awt.Color.WHITE, null); dispose() }
                ImageIO.write(rgb, "jpg", File(converted))
                // The download is deleted only when it is a different file from the JPEG, so a
                // converted path equal to the download path keeps the result.
                if (File(downloaded).absolutePath != File(converted).absolutePath) File(downloaded).delete()
                converted
            } catch (e: Exception) {
                // The failure goes to stderr with the file name and URL, and the attempt yields
                // null, so the next try runs.
                System.err.println("$fileName: $url not converted (${e.message})")
                null
            }
        }
    }
    //endregion

    //region HTML
    fun String.parseHtml(): Document = Jsoup.parse(this)

    fun Element.exists(css: String): Boolean = selectFirst(css) != null

    /**
     * Throws instead of returning null, so callers that give no default fail with the selector
     * named in the message.
     */
    private fun Element.selectRequired(css: String): Element =
        selectFirst(css) ?: throw NoSuchElementException("No element $css")

    /**
     * With a default, a missing element yields the default; without one, selectRequired throws.
     * text() returns the normalized text of all descendants.
     */
    fun Element.textFirst(css: String, default: String? = null): String =
        if (default != null && !exists(css)) default else selectRequired(css).text()

    /**
     * ownText() takes only the element's direct text, leaving out the text of its children.
     */
    fun Element.ownTextFirst(css: String, default: String? = null): String =
        if (default != null && !exists(css)) default else selectRequired(css).ownText()

    fun Element.htmlFirst(css: String, default: String? = null): String =
        if (default != null && !exists(css)) default else selectRequired(css).html()

    /**
     * A missing element throws, while a present element without a content attribute gives an empty
     * string.
     */
    fun Element.contentFirst(css: String): String = selectRequired(css).attr("content")

    fun Element.valueFirst(css: String): String = selectRequired(css).`val`()

    // Абсолютная ссылка; относительная присоединяется к domain без двойного слеша
    fun Element.href(domain: String = ""): String =
        if (domain.isEmpty()) absUrl("href").ifEmpty { attr("href") } else attrWithPrefix("href", domain)

    fun Elements.href(domain: String = ""): List<String> = map { it.href(domain) }

    /**
     * absUrl gives an empty string when the src cannot be resolved against the base URI, so the
     * raw attribute is the fallback.
     */
    fun Element.src(): String = absUrl("src").ifEmpty { attr("src") }

    fun Element.attrWithPrefix(attr: String, prefix: String = ""): String = attr(attr).let {
        if (prefix.isEmpty() || it.startsWith("http")) it else prefix.trimEnd('/') + '/' + it.trimStart('/')
    }

    fun Elements.attrWithPrefix(attr: String, prefix: String = ""): List<String> = map { it.attrWithPrefix(attr, prefix) }

    /**
     * findElements returns an empty list when nothing matches, so presence is checked without
     * catching NoSuchElementException.
     */
    fun WebDriver.existsCss(css: String): Boolean = findElements(By.cssSelector(css)).isNotEmpty()
    //endregion

    //region Strings and collections
    fun String.remove(vararg strings: String, ignoreCase: Boolean = false): String =
        strings.fold(this) { acc, s -> acc.replace(s, "", ignoreCase) }

    fun String.remove(vararg chars: Char): String = filterNot { it in chars }

    /**
     * Only runs of plain spaces collapse; tabs and newlines are left alone.
     */
    fun String.removeDoubleSpaces(): String = replace(Regex(" {2,}"), " ")

    /**
     * Only the last occurrence is replaced, and the string comes back unchanged when old is
     * absent. Example: "a-b-c".replaceLast("-", "+") gives "a-b+c".
     */
    fun String.replaceLast(old: String, new: String): String = lastIndexOf(old).let {
        if (it < 0) this else replaceRange(it, it + old.length, new)
    }

    fun String.replaceIf(old: String, new: String, condition: (String) -> Boolean): String =
        if (condition(this)) replace(old, new) else this

    /**
     * Adds ignoreCase to the delimiter search; a missing delimiter returns the whole string.
     */
    fun String.substringAfter(delimiter: String, ignoreCase: Boolean): String = indexOf(delimiter, ignoreCase = ignoreCase).let {
        if (it < 0) this else substring(it + delimiter.length)
    }

    /**
     * With no arguments this is true, because all over an empty array is true.
     */
    fun String.containsAll(vararg strings: String, ignoreCase: Boolean = false): Boolean =
        strings.all { contains(it, ignoreCase) }

    /**
     * Case-sensitive substring test; with no arguments it is false.
     */
    fun String.containsAny(vararg strings: String): Boolean = strings.any { it in this }

    /**
     * On a collection, arguments must match whole elements, not substrings.
     */
    fun Iterable<String>.containsAny(vararg strings: String): Boolean = strings.any { it in this }

    fun String.equalsAny(vararg strings: String): Boolean = strings.any { it == this }

    /**
     * The value is wrapped in quotes only when it contains a comma, a quote or a line break, and
     * inner quotes are doubled.
     */
    fun String.escapeCsv(): String = StringEscapeUtils.escapeCsv(this)

    // "2007-2013" -> 2007..2013
    fun String.toIntRange(): IntRange = split('-').let { it.first().trim().toInt()..it.last().trim().toInt() }

    fun Iterable<String>.filterNotBlank(): List<String> = filter { it.isNotBlank() }

    fun <T> Iterable<T>.joinToString(separator: Char, transform: ((T) -> CharSequence)? = null): String =
        joinToString(separator.toString(), transform = transform)

    /**
     * The LinkedHashMap keeps first-insertion order; a repeated key overwrites the value but keeps
     * its first position.
     */
    fun <K, V> Iterable<Pair<K, V>>.toMutableMap(): MutableMap<K, V> = toMap(LinkedHashMap())

    /**
     * Lists of zero or one element come back as they are, so a single element is not duplicated.
     */
    fun <T> List<T>.firstAndLast(): List<T> = if (size < 2) this else listOf(first(), last())

    // Делит коллекцию на parts частей почти равного размера
    fun <T> Collection<T>.split(parts: Int): List<List<T>> =
        toList().let { list -> (0 until parts).map { list.subList(it * size / parts, (it + 1) * size / parts) } }

    /**
     * True only for two or more elements; the file splitters use it to decide whether names get an
     * index suffix.
     */
    fun moreOne(collection: Collection<*>): Boolean = collection.size > 1

    // Пересекается с каждым из диапазонов
    fun IntRange.intersectsWith(vararg ranges: IntRange): Boolean =
        ranges.all { first <= it.last && it.first <= last }

    /**
     * Every task is submitted before any result is awaited, so the work runs in parallel while
     * results keep input order. An exception in transform comes out of get wrapped in
     * ExecutionException, and finally still shuts the pool down.
     */
    fun <T, R> Iterable<T>.mapAsync(
        threads: Int = Runtime.getRuntime().availableProcessors(),
        transform: (T) -> R
    ): List<R> {
        val pool = Executors.newFixedThreadPool(threads)
        try {
            return map { pool.submit<R> { transform(it) } }.map { it.get() }
        } finally {
            pool.shutdown()
        }
    }

    /**
     * Actions run in no fixed order. awaitTermination with Long.MAX_VALUE nanoseconds blocks until
     * every queued action has ended. An exception inside an action is not rethrown to the caller.
     */
    fun <T> Iterable<T>.forEachAsync(threads: Int, action: (T) -> Unit) {
        val pool = Executors.newFixedThreadPool(threads)
        forEach { pool.execute { action(it) } }
        pool.shutdown()
        pool.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS)
    }

    // Модификации одного товара получают общий родительский артикул - артикул первой
    fun Collection<Product>.addParent(): Collection<Product> = onEach { it.parent = first().sku }

    /**
     * Prints the receiver and returns it, so the call can sit inside a chain.
     */
    fun <T> T.print(): T = also { println(it) }
    //endregion
}
