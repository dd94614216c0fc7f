/*
 * Exports collections of Product to CSV, to an XML catalog built from a template, and to XLS or
 * XLSX workbooks, all configured through fluent setters that return the same Writer. The Excel
 * path runs from writeXls or writeXlsx to writeExcel, which uses splitFilesBy to split products
 * into files. For each file, writeExcelFile picks the extension, orders the spec columns and
 * optionally groups products into sheets, and writeToSheet fills the rows. Configuration is plain
 * mutable state read at write time, so it must be set before the write calls. writeXml also reads
 * and rewrites categories.json, so category ids persist across runs.
 */
package util.parser

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.apache.poi.hssf.usermodel.HSSFWorkbook
import org.apache.poi.ss.usermodel.CellStyle
import org.apache.poi.ss.usermodel.FillPatternType
import org.apache.poi.ss.usermodel.Workbook
import org.apache.poi.xssf.usermodel.XSSFWorkbook
import util.Util
import util.Util.addChild
import util.Util.escapeCsv
import util.Util.joinToString
import util.Util.toMutableMap
import util.Util.write
import java.io.File
import java.io.FileOutputStream
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.SortedMap
import java.util.TreeMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

/**
 * Mutable export settings shared by every write call on one instance; the fallback offer-id
 * counter also belongs to the instance, so reusing a Writer continues its numbering.
 */
class Writer {
    /**
     * Keys from COLUMNS whose fixed Excel columns are dropped; both skipColumns overloads add to
     * this list rather than replacing it.
     */
    var skipColumns: MutableCollection<String> = mutableListOf()
    /**
     * Maps a COLUMNS key to the header text shown in Excel; keys not present keep their raw name.
     */
    var renameColumn: MutableMap<String, String> = mutableMapOf()
    /**
     * When set, products in one workbook are grouped by this key and each group goes to its own
     * sheet named after the key.
     */
    var splitSheetsBy: ((Product) -> String)? = null
    /**
     * Spec names removed from Excel spec columns; skipSpecs replaces this collection instead of
     * adding to it.
     */
    var skipSpecs: Collection<String> = mutableListOf()
    var skipEmptySpecs = false
    /**
     * When non-null, Excel files are written under this directory and missing parent directories
     * are created.
     */
    var directory: File? = null
    /**
     * Default split: a single file holding every product under the requested name.
     */
    val defaultSplitFiles: (String, Collection<Product>) -> Map<String, Collection<Product>> =
        { filename, products -> mapOf(filename to products) }
    /**
     * Receives the requested file name and the products and returns output name to products; every
     * Excel write goes through it.
     */
    var splitFilesBy: (String, Collection<Product>) -> Map<String, Collection<Product>> = defaultSplitFiles
    /**
     * Turns the available flag into Excel cell text; the default gives "+" or "-".
     */
    var availableTransform: (Boolean) -> String = { c -> if (c) "+" else "-" }
    /**
     * Counter behind fallback offer ids; the first fallback id is 123456790 because
     * incrementAndGet runs before the read.
     */
    private val randomOfferId = AtomicInteger(123456789)
    /**
     * Offer id is the SKU followed by the joined character codes of the "Розмір" spec; when that
     * spec is missing or empty, the suffix comes from the counter instead. The ifEmpty applies
     * only to the joined codes, not to the SKU.
     */
    var xmlOfferID: (Product) -> String = { product ->
        product.sku + product.specs.getOrDefault("Розмір", "")
            .map { it.code.toString() }
            .joinToString()
            .ifEmpty {
                // Only reached when the joined size codes are empty, so each such offer takes the
                // next counter value.
                randomOfferId.incrementAndGet().toString()
            }
    }
    /**
     * Extracts the text between the quickBrand span marker and the next closing span in the
     * description. If either marker is missing, the empty-string default is used, and writeXml
     * then omits the vendor tag.
     */
    var xmlVendor: (Product) -> String = { product ->
        product
            .description
            .substringAfter("<span class=\"quickBrand\">", "")
            .substringBefore("</span>", "")
            .uppercase()
    }

    /**
     * Разделять книгу по файлам
     * Примеры:
     *  1. Разбить на файлы по 5 товаров
     *  2. Разбить на куски по количеству товаров
     * @param func лямбда функция принимает имя файла, коллекцию продуктов
     * и возвращает карту, где ключ - название файла, значение - коллекция продуктов
     */
    fun splitFilesBy(func: (String, Collection<Product>) -> Map<String, Collection<Product>>): Writer {
        // Replaces any earlier split, including ones installed by splitFilesIntoParts,
        // splitFilesByCount or splitByLastCategory.
        splitFilesBy = func
        return this
    }

    /**
     * Разделять книгу на указанное количество книг
     * Примеры:
     *  1. Разбить на Х частей
     */
    fun splitFilesIntoParts(parts: Int): Writer {
        // Splits products into exactly parts consecutive slices, giving the first remainder slices
        // one extra item. For example, 10 items in 3 parts gives sizes 4, 3 and 3, with index
        // ranges 0..4, 4..7 and 7..10.
        splitFilesBy = { fileName, items ->
            val map = mutableMapOf<String, Collection<Product>>()
            val numPerPart = items.size / parts
            val remainder = items.size % parts
            var currentIndex = 0
            for (part in 0 until parts) {
                // endIndex is exclusive, so it becomes the start of the next slice and no product
                // is skipped or repeated.
                val endIndex = currentIndex + numPerPart + if (part < remainder) 1 else 0
                val subList = items.toList().subList(currentIndex, endIndex)
                // Drops the extension and appends the part number, so "out.xlsx" becomes "out-0";
                // writeExcelFile adds the extension back.
                val newFileName = "${fileName.substringBeforeLast('.')}-$part"
                map[newFileName] = subList
                currentIndex = endIndex
            }
            map
        }
        return this
    }

    /**
     * Разделять книгу на книги по указанному количеству товаров
     * Примеры:
     *  1. Разбить на куски по 5 товаров
     */
    fun splitFilesByCount(fileCount: Int): Writer {
        // chunked makes slices of fileCount products each, with a shorter last slice. For example,
        // 12 items with fileCount 5 gives files -0, -1 and -2 holding 5, 5 and 2 products.
        splitFilesBy = { fileName, items ->
            val map = mutableMapOf<String, Collection<Product>>()
            items
                .chunked(fileCount)
                .forEachIndexed { index, chunk ->
                    map += "${fileName.substringBeforeLast('.')}-$index" to chunk
                }
            map
        }
        return this
    }

    /**
     * Разделять книгу для каждого листа
     * Примеры:
     *  1. Разбить на листы по производителям
     */
    fun splitSheetsBy(func: (Product) -> String): Writer {
        // Setting a key function makes writeExcelFile create one sheet per distinct key instead of
        // the single "Sheet0".
        splitSheetsBy = func
        return this
    }

    /**
     * Доступно
     */
    fun availableTransform(func: (Boolean) -> String): Writer {
        availableTransform = func
        return this
    }

    /**
     * Пропустить колонки
     */
    fun skipColumns(vararg columns: String): Writer {
        // Adds to the existing skip list, so repeated calls accumulate.
        skipColumns.addAll(columns)
        return this
    }

    /**
     * Пропустить колонки
     */
    fun skipColumns(columns: Collection<String>): Writer {
        skipColumns.addAll(columns)
        return this
    }

    /**
     * Переименовать колонку
     */
    fun renameColumn(from: String, to: String): Writer {
        // Adds or overwrites one mapping and keeps the others.
        renameColumn[from] = to
        return this
    }

    /**
     * Переименовать колонку
     */
    fun renameColumn(list: Collection<Pair<String, String>>): Writer {
        // Replaces the whole rename map, dropping mappings set earlier.
        renameColumn = list.toMutableMap()
        return this
    }

    /**
     * Переименовать колонку
     */
    fun renameColumn(list: Map<String, String>): Writer {
        // Replaces the whole rename map with a mutable copy of the given one.
        renameColumn = list.toMutableMap()
        return this
    }

    /**
     * Настройки колонок для автомобилей
     */
    fun forCars(): Writer {
        // Adds to any columns already skipped; the renames that follow change only header text,
        // not which field fills the column.
        skipColumns("images", "price special", "parent", "available")
        renameColumn("name", "original name")
        renameColumn("sku", "Код артикула")
        renameColumn("category", "категория")
        renameColumn("price", "Цена")
        renameColumn("description", "Описание")
        return this
    }

    companion object {

        /**
         * Order of the fixed Excel columns. writeToSheet turns each name into a Product field name
         * by camel-casing it, so "price special" reads priceSpecial; a name with no matching field
         * fails at the reflective lookup.
         */
        val COLUMNS = listOf(
            "link",
            "name",
            "category",
            "images",
            "description",
            "price",
            "price special",
            "sku",
            "parent",
            "available",
        )

        val COLUMNS_NAME_RU = mapOf(
            "link" to "Ссылка",
            "name" to "Название",
            "category" to "Категория",
            "images" to "Изображения",
            "description" to "Описание",
            "price" to "Цена",
            "price special" to "Скидка",
            "sku" to "Артикул",
            "parent" to "Родительский артикул",
            "available" to "Наличие",
        )

        val SKIP_CAR_COLUMNS = listOf(
            "category",
            "images",
            "price special",
            "description",
            "sku",
            "parent",
            "available",
        )

        fun forCars() = Writer().forCars()

        /**
         * Atomically bumps a shared id, treating null as 0, so the first category created from a
         * fresh reference gets id "1".
         */
        fun createCategory(id: AtomicReference<Long?>, name: String, parent: String?): XmlCategory {
            val newId = id.updateAndGet { (it ?: 0L) + 1 }
            return XmlCategory(name, parent, newId.toString())
        }
    }

    /**
     * Разделять книгу по файлам по последней категории товара
     * @param folder папка, в которую будут записаны файлы
     */
    fun splitByLastCategory(folder: String = "split"): Writer {
        // Creates the output folder when this setter is called, not at write time, and only one
        // level deep.
        File(folder).mkdir()
        // Groups products by the last segment of their category path and emits one file per
        // segment, sorted by name through the TreeMap.
        splitFilesBy = { fileName: String, items: Collection<Product> ->
            val list = mutableMapOf<String, SortedMap<String, MutableList<Product>>>()
            val parts = fileName.split('.')
            items.reversed().forEach {
                // Splits on both '/' and '#' and keeps the last piece, so "Cars/Tires#Summer"
                // files the product under "Summer".
                val category = it.category.split("/", "#").last().trim()
                // The outer key is always the base name of the requested file, so this map holds a
                // single entry.
                list.computeIfAbsent(parts.first()) { TreeMap() }
                    .computeIfAbsent(category) { mutableListOf() }
                    .add(it)
            }
            val map = mutableMapOf<String, Collection<Product>>()
            list.forEach { fname, tree ->
                tree.forEach {
                    // Replaces backslash, space, slash, pipe, '!', '-' and ':' with '-' so the
                    // category can be used in a file name.
                    var newFilename = fname + '-' + it.key.replace(Regex("[\\\\ /|!\\-:]"), "-")
                    // The 70-character limit applies to the base name plus category, before the
                    // folder and extension are added.
                    if (newFilename.length > 70) {
                        newFilename = newFilename.substring(0..69)
                    }
                    // The result looks like "split/catalog-Summer.xlsx" for the file
                    // "catalog.xlsx"; the extension is taken from the text after the last dot of
                    // the requested name.
                    map += ("$folder/$newFilename.${parts.last()}") to it.value
                }
            }
            map
        }
        return this
    }

    /**
     * Set offer id mechanism
     */
    fun offerID(func: (Product) -> String): Writer {
        // Replaces the default SKU plus size-code id used for each offer's id attribute.
        this.xmlOfferID = func
        return this
    }

    /**
     * Set save directory for Excel
     */
    fun directory(value: File?): Writer {
        this.directory = value
        return this
    }

    /**
     * Set vendor mechanism
     */
    fun vendor(func: (Product) -> String): Writer {
        // An empty result from this function makes writeXml omit the vendor element.
        this.xmlVendor = func
        return this
    }

    /**
     * Не добавлять спецификации с пустыми значениями
     */
    fun skipEmptySpecs(value: Boolean = true): Writer {
        this.skipEmptySpecs = value
        return this
    }

    /**
     * Пропустить спецификации из листа
     */
    fun skipSpecs(vararg specs: String): Writer {
        // Replaces the previous skip list rather than extending it.
        this.skipSpecs = specs.toMutableList()
        return this
    }

    /**
     * Записать в CSV формат
     * @param items коллекция продуктов
     * @param filename название файла
     */
    fun writeCsv(
        items: Collection<Product>,
        filename: String
    ): Writer {
        // Writes a single CSV file, with no splitting, skipped columns or renames.
        val writer = FileWriter(filename)
        // Spec columns are the union of all products' spec keys, in first-seen order; a product
        // missing a spec gets an empty cell.
        val specs = items.map { it.specs.keys }.flatten().distinct()
        writer
            .write(
                ("link,name,category,images,description,price,sku,parent,розница,availability," +
                        specs.joinToString(",", transform = { it.escapeCsv() }) + '\n')
            )
        // The ninth header column, "розница", is filled from priceSpecial, and availability is
        // always written as "+" or "-" regardless of availableTransform.
        items.forEach {
            writer
                .write(
                    (it.link.escapeCsv() + ',' +
                            it.name.escapeCsv() + ',' +
                            it.category.escapeCsv() + ',' +
                            it.images.escapeCsv() + ',' +
                            it.description.escapeCsv() + ',' +
                            it.price.escapeCsv() + ',' +
                            it.sku.escapeCsv() + ',' +
                            it.parent.escapeCsv() + ',' +
                            it.priceSpecial.escapeCsv() + ',' +
                            (if (it.available) "+" else "-") + ',' +
                            specs.joinToString("", transform = { spec ->
                                it.specs
                                    .getOrDefault(spec, "")
                                    .escapeCsv() + ','
                            }) +
                            "\r\n"
                            )
                )
        }
        // Flushing and closing happen only after every row has been written.
        writer.flush()
        writer.close()
        return this
    }

    /**
     * Записать в XML формат
     * @param file название файла без расширения
     * @param items коллекция продуктов
     * @param specsAsTags коллекция спецификаций, которые будут обозначать тэги, остальные спецификации будут параметрами offer
     */
    fun writeXml(
        items: Collection<Product>,
        file: String,
        specsAsTags: Collection<String> = listOf(),
        skipUnusedCategories: Boolean = false,
    ) {
        // Категория XML каталога, хранится в categories.json
        class Category(val name: String, val parent: String?, val id: String)

        // categories.json maps a full category path to its category and is read with "{}" as the
        // default, so a first run starts from an empty map.
        val json = Util.readString("categories.json", "{}")
        val map: MutableMap<String, Category> = Gson().fromJson(
            json,
            object : TypeToken<MutableMap<String, Category>>() {}.type
        )
        // Starting counter: 1 for an empty map. Otherwise the id with the largest numeric value is
        // taken, and the text after its first "5846" is parsed, or the whole id if that text is
        // absent.
        var id: Long = if (map.values.isEmpty()) {
            1
        } else {
            map.values.maxByOrNull { it.id.toLong() }?.id?.substringAfter("5846")?.toLong() ?: 1
        }

        fun createCategory(name: String, parent: String? = null): Category {
            // Pre-increments, so every new category gets one more than the highest id in use; on a
            // first run the first id is 2.
            return Category(name, parent, (++id).toString())
        }

        // Returns the category for a path, creating it and any missing ancestors. Every created
        // node is stored under its full path key.
        fun getCategory(selector: String): Category {
            if (map.containsKey(selector)) {
                return map[selector]!!
            }
            val splitted = selector.split('/')
            // A single segment becomes a root category with no parent.
            return when (splitted.size) {
                1 -> {
                    val category = createCategory(selector)
                    map[selector] = category
                    category
                }

                else -> {
                    // For "A/B/C", this looks up or creates "A", then "A/B" with A's id as parent,
                    // then "A/B/C" with B's id. Each level reuses an existing entry when one is
                    // found.
                    val path = mutableListOf<Category>()
                    splitted.forEach { sub ->
                        if (path.isEmpty()) {
                            path += map.computeIfAbsent(sub) {
                                val category = createCategory(sub)
                                map[sub] = category
                                category
                            }
                        } else {
                            path += map.computeIfAbsent(
                                path.joinToString('/') { it.name } + '/' + sub
                            ) { createCategory(sub, path.last().id) }
                        }
                    }
                    // The key rebuilt from the path names equals the selector, so the lookup finds
                    // the category just created.
                    map[path.joinToString('/') { it.name }]!!
                }
            }
        }
        // Resolves every distinct product category before any offer is written, so the lookup at
        // the offer step always succeeds.
        items.map { it.category }.distinct().forEach(::getCategory)
        // Saves the enlarged map, so later runs keep the same ids for known paths.
        with(Util) { Gson().toJson(map).writeFile("categories.json") }
        val document =
            if (File("template.xml").exists()) Util.readXml("template.xml") else Util.readXmlString(Util.template)
        // The template's yml_catalog element must already have a date attribute; only its text is
        // replaced.
        document.getElementsByTagName("yml_catalog").item(0).attributes.getNamedItem("date").textContent =
            SimpleDateFormat("dd-M-yyyy HH:mm:ss").format(Date())
        var catsElement = document.getElementsByTagName("categories").item(0)
        // Every category in the map is emitted, including ones loaded from earlier runs that no
        // current product uses.
        map.values.forEach {
            val el = document.createElement("category")
            el.textContent = it.name
            el.setAttribute("id", it.id)
            if (it.parent != null) {
                el.setAttribute("parentId", it.parent)
            }
            catsElement.appendChild(el)
        }
        var offersElement = document.getElementsByTagName("offers").item(0)
        items.forEach {
            val el = document.createElement("offer")
            // An unavailable product gets an empty available attribute rather than "false".
            el.setAttribute("available", if (it.available) "true" else "")
            el.setAttribute("id", xmlOfferID(it))
            if (it.parent.isNotBlank()) {
                el.setAttribute("group_id", it.parent)
            }
            // A special price that is non-blank and differs from the regular price becomes the
            // price, and the regular price becomes price_old; otherwise only the regular price is
            // written.
            if (it.priceSpecial.isNotBlank() && it.priceSpecial != it.price) {
                el.addChild("price", it.priceSpecial)
                el.addChild("price_old", it.price)
            } else {
                el.addChild("price", it.price)
            }
            el.addChild("currencyId", "UAH")
            el.addChild("url", it.link)
            if (xmlVendor(it).isNotBlank()) {
                el.addChild("vendor", xmlVendor(it))
            }
            val category = map[it.category]!!
            el.addChild("categoryId", category.id)
            // Images are separated by ';'; an empty images string still yields one empty picture
            // element.
            it.images.split(";").forEach {
                el.addChild("picture", it)
            }
            el.addChild("vendorCode", it.sku)
            el.addChild("name", it.name)
            el.addChild("description", it.description, cdata = true)
            // Specs named in specsAsTags become their own elements, wrapped in CDATA when the key
            // contains "description". All other specs become param elements with a name attribute.
            it.specs.filterKeys(specsAsTags::contains).forEach { (k, v) ->
                el.addChild(k, v, cdata = k.contains("description"))
            }
            it.specs.filterKeys { !specsAsTags.contains(it) }.forEach { (k, v) ->
                el.addChild("param", v, "name" to k)
            }
            offersElement.appendChild(el)
        }
        document.write(file)
    }

    /**
     * Записать в XML формат
     * @param file название файла без расширения
     * @param items коллекция продуктов
     */
    fun writeXml(
        file: String,
        items: Collection<Product>,
        specsAsTags: Collection<String> = listOf(),
    ) {
        // Delegates with skipUnusedCategories left at its default.
        return writeXml(items, file, specsAsTags)
    }

    /**
     * Записать в XML формат
     * @param file название файла без расширения
     * @param items коллекция продуктов
     */
    fun writeXml(
        file: String,
        items: Collection<Product>,
        specsAsTags: Array<String>,
        skipUnusedCategories: Boolean = false,
    ) {
        return writeXml(items, file, specsAsTags.toList(), skipUnusedCategories)
    }

    /**
     * Записать в Excel
     * @param item отдельный продукт
     * @param file название файла, расширение которое добавится будет игнорировано
     */
    fun writeXls(item: Product, file: String = ""): Writer =
        writeExcel(listOf(item), HSSFWorkbook(), file)

    /**
     * Записать в Excel
     * @param items коллекция продуктов
     * @param file название файла, расширение которое добавится будет игнорировано
     */
    fun writeXls(items: Collection<Product>, file: String = ""): Writer =
        writeExcel(items, HSSFWorkbook(), file)

    /**
     * Записать в Excel
     * @param item отдельный продукт
     * @param file название файла, расширение которое добавится будет игнорировано
     */
    fun writeXlsx(item: Product, file: String = ""): Writer =
        writeExcel(listOf(item), XSSFWorkbook(), file)

    /**
     * Записать в Excel
     * @param items коллекция продуктов
     * @param file название файла, расширение которое добавится будет игнорировано
     */
    fun writeXlsx(items: Collection<Product>, file: String = ""): Writer =
        writeExcel(items, XSSFWorkbook(), file)

    /**
     * Записать в Excel
     * @param items коллекция продуктов
     * @param file название файла, расширение которое добавится будет игнорировано
     */
    fun writeXlsx(file: String = "", items: Collection<Product>): Writer =
        writeExcel(items, XSSFWorkbook(), file)

    /**
     * Записать в Excel
     * @param item отдельный продукт
     * @param file название файла, расширение которое добавится будет игнорировано
     */
    fun writeXlsx(file: String = "", item: Product): Writer =
        writeExcel(listOf(item), XSSFWorkbook(), file)

    /**
     * Записать в Excel
     * @param items коллекция продуктов
     * @param wb класс книги, в которую будет записана страница
     * @param file название файла, расширение которое добавится будет игнорировано
     */
    private fun writeExcel(
        items: Collection<Product>,
        wb: Workbook,
        file: String
    ): Writer {
        // Each file the split returns gets a new workbook of the same class, built through its
        // no-arg constructor. The workbook passed in supplies only its type and is never written.
        val pairs = splitFilesBy(file, items)
        pairs.forEach { (fname, prods) ->
            writeExcelFile(prods, wb::class.java.getConstructor().newInstance(), fname)
        }
        return this
    }

    /**
     * Записать в Excel
     * @param items отдельный продукт
     * @param wb класс книги, в которую будет записана страница
     * @param fileName название файла, расширение которое добавится будет игнорировано
     */
    private fun writeExcelFile(
        items: Collection<Product>,
        wb: Workbook,
        fileName: String
    ): Writer {
        // A name already ending in xls or xlsx is kept as is. Otherwise the extension is appended,
        // so "report" becomes "report.xlsx" for XSSF and the default "" becomes ".xlsx".
        val extension = fileName.substringAfterLast('.')
        val file =
            if (extension in arrayOf("xls", "xlsx")) fileName else fileName + '.' + if (wb is XSSFWorkbook) "xlsx" else "xls"
        // Spec columns are the distinct keys of this file's products, minus skipSpecs. Keys
        // starting with "ОПИСАНИЕ" sort after the others and keys starting with "ИМАГ" sort last;
        // the rest are ordered case-insensitively.
        val specs = items
            .map { it.specs.keys }
            .flatten()
            .distinct()
            .filter { it !in skipSpecs }
            .sortedWith { o1, o2 ->
                when {
                    // внутри своей группы колонки остаются в прежнем порядке
                    o1.startsWith("ИМАГ") && o2.startsWith("ИМАГ") -> 0
                    // Returning 0 within a group keeps first-seen order there, since sortedWith is
                    // a stable sort.
                    o1.startsWith("ОПИСАНИЕ") && o2.startsWith("ОПИСАНИЕ") -> 0
                    o1.startsWith("ИМАГ") -> 1
                    o2.startsWith("ИМАГ") -> -1
                    o1.startsWith("ОПИСАНИЕ") -> 1
                    o2.startsWith("ОПИСАНИЕ") -> -1
                    else -> o1.compareTo(o2, true)
                }
            }
        // Copied to a local so the null check and the groupBy use the same function.
        val split = splitSheetsBy
        if (split != null) {
            items
                .groupBy(split)
                .forEach { (next, list) -> writeToSheet(specs, wb, next, list) }
        } else {
            // Without a sheet split, all products go to one sheet named "Sheet0".
            writeToSheet(specs, wb, "Sheet0", items)
        }
        var fn = file
        if (directory != null) {
            // Creates the parent directories of the final path, including subfolders inside the
            // file name such as those from splitByLastCategory.
            fn = directory!!.absolutePath + '/' + file
            File(fn).parentFile.mkdirs()
        }
        // use closes the stream after writing; the workbook is closed separately afterwards.
        FileOutputStream(fn).use { wb.write(it) }
        wb.close()
        return this
    }

    private fun writeToSheet(
        specs: List<String>,
        wb: Workbook,
        sheetName: String,
        items: Collection<Product>
    ) {
        // With skipEmptySpecs, a spec column survives only if at least one product on this sheet
        // has a non-blank value, so different sheets can have different columns.
        val sheetSpecs = if (skipEmptySpecs) {
            specs.filter { spec -> items.any { !it.specs[spec].isNullOrBlank() } }
        } else {
            specs
        }
        val sheet = wb.createSheet(sheetName)
        // Caches one cell style per highlight colour so rows sharing a colour reuse a style
        // instead of adding one per row.
        val highlightStyles = mutableMapOf<Short, CellStyle>()
        var f = sheet.createRow(0)
        // c ends at the index of the last fixed column, and spec columns start at c + 1.
        var c = -1
        COLUMNS
            .filter { it !in skipColumns }
            .forEach {
                f.createCell(++c)
                    .setCellValue(renameColumn.getOrElse(it) { it })
            }
        sheetSpecs
            .withIndex()
            .forEach {(i, spec) ->
                f.createCell(c + 1 + i)
                    .setCellValue(when {
                        // Spec headers starting with these prefixes, ignoring case, show only the
                        // prefix; the value cells still use the full spec name.
                        spec.startsWith("Изображения товаров", true) -> "Изображения товаров"
                        spec.startsWith("Приложение", true) -> "Приложение"
                        else -> spec
                    })
            }

        items.withIndex().forEach { (j, it) ->
            f = sheet.createRow(1 + j)
            c = -1
            COLUMNS
                .filter { it !in skipColumns }
                .forEach { name ->
                    val field = Product::class.java.getDeclaredField(
                        name
                            .split(' ')
                            .joinToString("") { it.capitalize() }
                            .decapitalize()
                    )
                    // The field's accessibility flag is restored after reading its value.
                    val accessibility = field.isAccessible
                    field.isAccessible = true
                    // available is a Boolean field, so it goes through availableTransform; every
                    // other field is written with toString.
                    var value = if (field.name == "available") {
                        availableTransform(field[it] as Boolean)
                    } else {
                        field[it].toString()
                    }
                    field.isAccessible = accessibility
                    // Excel cells hold at most 32767 characters, so longer values are cut and a
                    // warning is printed.
                    if (value.length > 32_767) {
                        System.err.println(
                            "Exceed cell length limit for field ${field.name} (${value.length}) at product ${it.name} ${it.link}, only 32767 chars will be taken"
                        )
                        value = value.take(32_767)
                    }
                    f.createCell(++c)
                        .setCellValue(value)
                }
        sheetSpecs
            .withIndex()
            .let { indexed ->
                val nameSpec = it
                    .specs["Наименование"]
                // A product whose "Наименование" spec is "Unsorted" or starts with '!' gets only
                // that spec's cell and leaves its other spec cells empty.
                if (nameSpec == "Unsorted" || nameSpec?.startsWith('!') == true) {
                    indexed.filter { "Наименование" == it.value }
                } else {
                    indexed
                }
            }
            .forEach { (i, spec) ->
                f.createCell(c + 1 + i)
                    .setCellValue(it.specs[spec]?.take(32767) ?: "")
            }
        // Row height in POI is in twentieths of a point, so 300 gives each data row a height of 15
        // points.
        f.height = 300.toShort()
        if (it.highlightColor != null) {
            val highlightStyle = highlightStyles.getOrPut(it.highlightColor!!) {
                wb.createCellStyle().apply {
                    fillPattern = FillPatternType.SOLID_FOREGROUND
                    fillForegroundColor = it.highlightColor!!
                    fillBackgroundColor = it.highlightColor!!
                }
            }
            // Only cells created for this row are styled, which includes every fixed column and
            // any spec cell written above.
            f.cellIterator().forEach {
                it.cellStyle = highlightStyle
            }
        }
        }
        // Freezes the first row so the header stays visible while scrolling.
        sheet.createFreezePane(0, 1)
    }
}
