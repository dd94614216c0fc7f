/*
 * Normalizes product records whose attributes live in a string map, `specs`, around a "car string"
 * encoding that stores one value bare and several as `{a,b,c}`. Vehicle fitments are kept under
 * the "auto" key as `year||make||model` entries. transformCars rewrites model names using the
 * years in the whole list, and fixSubModel4 checks cab names against a year table read from
 * sub4.json. translateSpecs renames English keys and translates values using
 * specs_translation.json; both JSON files are read once, when the object is initialized. prepare
 * cleans one product's names, descriptions, images and storefront slug, and the remaining
 * accessors map product fields onto fixed spec keys.
 */
package util

import com.google.common.net.UrlEscapers
import java.util.Locale
import org.apache.poi.ss.usermodel.IndexedColors
import org.jsoup.nodes.Document
import util.Util.containsAll
import util.Util.containsAny
import util.Util.filterNotBlank
import util.Util.firstAndLast
import util.Util.fromJson
import util.Util.htmlFirst
import util.Util.intersectsWith
import util.Util.parseHtml
import util.Util.print
import util.Util.remove
import util.Util.removeDoubleSpaces
import util.Util.replaceIf
import util.Util.toIntRange
import util.Util.toMutableMap
import util.parser.Product

/**
 * A plain String alias that marks values in the car-string encoding; the compiler does not check
 * it.
 */
typealias CarString = String

object CarUtil {
    /**
     * Splits car strings on read and joins them on write; prepare also splits the raw "auto" value
     * on it.
     */
    private const val SEPARATOR = ","
    /**
     * Joins the cab lists written to the "Sub model4 ..." keys and builds the before and after
     * strings compared in fixSubModel4.
     */
    private const val SEPARATORNAME = ", "
    private const val COLOR = "color: #"
    /**
     * Notes are stored under this prefix as "Примечание", "Примечание1", "Примечание2"…, so
     * getNotes collects them by prefix match.
     */
    private const val NOTES = "Примечание"
    /**
     * prepare writes the URL slug under this key.
     */
    private const val URLEND = "Ссылка на витрину"

    var addNewModelToSilv1500 = true

    /**
     * Fluent form of the flag above; apply returns CarUtil itself.
     */
    fun addNewModelToSilv1500(v: Boolean) = apply { addNewModelToSilv1500 = v }

    /**
     * Numeric text is returned whole, so "1,5" gives {"1,5"} rather than splitting on the decimal
     * comma. Otherwise all leading and trailing braces are trimmed, the rest is split on commas
     * and filterNotBlank is applied. "{a,b}" gives {a,b}. Parts are not trimmed, so "{a, b}" keeps
     * " b". Repeated parts collapse because the result is a Set.
     */
    fun CarString.fromCarString(): Set<String> {
        return if (toDoubleOrNull() != null || replace(',', '.').toDoubleOrNull() != null)
            setOf(this)
        else
            trim('{', '}').split(SEPARATOR).filterNotBlank().toSet()
    }

    /**
     * Inverse of fromCarString. An empty input gives "" and one element is returned bare, so ["x"]
     * becomes "x" and ["a","b"] becomes "{a,b}". A single element that contains a comma is not
     * braced, so it splits when read back.
     */
    fun Iterable<String>.toCarString(): CarString {
        return toList().let { car ->
            when {
                car.isEmpty() -> ""
                car.size == 1 -> car.first()
                else -> car.joinToString(SEPARATOR, "{", "}")
            }
        }
    }

    fun toCarString(vararg values: String): CarString {
        return listOf(*values).toCarString()
    }

    /**
     * spec is the target key. eng lists the source keys that are renamed to it, and translations
     * maps lowercased source values to their replacements.
     */
    private data class Translation(
        val spec: String,
        var eng: List<String>,
        var translations: Map<String, String>
    )

    /**
     * Keyed by the "Make_Model" strings built in fixSubModel4, then by a year-range string, giving
     * the cab names valid for that range.
     */
    private val sub4list: Map<CarString, Map<CarString, List<String>>>

    init {
        sub4list = Util.readString("sub4.json").fromJson()
    }

    /**
     * Property initializers and init blocks run in declaration order, so sub4list is loaded before
     * this list.
     */
    private val translations: List<@JvmSuppressWildcards Translation> =
        Util.readString("specs_translation.json")
            .fromJson<List<Translation>>()
            .onEach {
                // Gson-style parsing can leave these non-null fields null, hence the safe calls
                // and defaults. Keys are lowercased to match translateSpecs, which looks values up
                // trimmed and lowercased.
                it.translations =
                    it.translations?.entries
                        ?.map { x -> x.key.lowercase() to x.value }
                        ?.toMutableMap() ?: emptyMap()
                it.eng = it.eng ?: emptyList()
            }

    fun Product.fixSubModel4(): Product {
        // year is parsed from the "min-max" string that is built below.
        class Car(
            val list: List<String>,
            val year: IntRange = list[0].toIntRange(),
            val make: String = list[1],
            val model: String = list[2]
        )
        // Runs only when "Sub model4" exists; from there "auto" must also exist, or the !! throws.
        specs["Sub model4"]?.let { subModel4STR ->
            specs["auto"]!!.let {
                // Unifies the Ford cab spellings before they are matched against the table.
                var subModel4STR1 = subModel4STR
                    .replace("SuperCrew Cab", "SuperCrew")
                    .replace("Super Cab", "SuperCab")
                // For F-150 fitments, "Standard" becomes "Regular Cab", both as a list element
                // followed by a comma and as the whole value.
                if (it.contains("Ford||F-150")) {
                    subModel4STR1 =
                        subModel4STR1.replace("Standard,", "Regular Cab,")
                    if (subModel4STR1 == "Standard") subModel4STR1 = "Regular Cab"
                }
                val subModel4 = subModel4STR1.fromCarString().toMutableList()
                // Captured after the spelling fixes, so a spelling change alone does not produce a
                // "Sub model4 ORIGINAL" entry.
                val originalSubModel4 = subModel4.joinToString(SEPARATORNAME)
                specs["auto"]?.let {
                    // Fitments are grouped per make||model, and their years collapse to a
                    // "min-max" span. They are then regrouped under a key in which Chevrolet
                    // becomes GMC, "Silverado "/"Sierra " are removed and Colorado becomes Canyon.
                    // For example, 2019 and 2021 Chevrolet Silverado 1500 become one Car keyed
                    // "GMC_1500". When Chevrolet and GMC share a key, only the first group's span
                    // is kept.
                    val auto =
                        it.fromCarString()
                            .asSequence()
                            .map(SplitCar)
                            .groupBy { car -> car[1] + "||" + car[2] }
                            .map { mainCar ->
                                mainCar.value.map { car -> car[0].toInt() }.let { years ->
                                    Car(
                                        listOf(
                                            "${years.minOrNull()}-${years.maxOrNull()}",
                                            mainCar.key.substringBefore("||"),
                                            mainCar.key.substringAfter("||")
                                        )
                                    )
                                }
                            }
                            .groupBy { car ->
                                car.make.replace("Chevrolet", "GMC") + "_" +
                                        car.model
                                            .remove("Silverado ", "Sierra ")
                                            .replace("Colorado", "Canyon")
                            }
                            .map { it.key to it.value.first() }.toMap()
                    // Cab names allowed for the years of each make/model
                    val allowedSub4 =
                        mutableSetOf<CarString>().apply {
                            // Collects the cab names of every table range that overlaps the car's
                            // span. Keys missing from the table are printed and add nothing, so if
                            // no key is known, allowedSub4 stays empty and every listed cab is
                            // marked removed.
                            auto.forEach { (makeModel, car) ->
                                if (!sub4list.containsKey(makeModel)) {
                                    "Unknown sub4 car: $makeModel".print()
                                    // Skips to the next entry, not out of the method.
                                    return@forEach
                                }
                                addAll(sub4list[makeModel]!!.filterKeys {
                                    it.toIntRange().intersect(car.year).isNotEmpty()
                                }.values.flatten())
                            }
                        }
                    // Cabs not valid for any fitted year.
                    val removed = subModel4.filter { it !in allowedSub4 }.toMutableSet()
                    val added = mutableListOf<String>()
                    // Extended Cab and Double Cab are treated as interchangeable for the GM 1500.
                    // When intersectsWith accepts the span against both ranges and either cab is
                    // listed, both are ensured. Otherwise a span starting after 2011 swaps
                    // Extended for Double, and one starting before 2012 swaps Double for Extended.
                    // For example, a 2008-2010 span listing Double Cab ends with Extended Cab.
                    if (auto.containsKey("GMC_1500")) {
                        auto["GMC_1500"]!!.let {
                            if (it.year.intersectsWith(2014..2023, 2007..2013) &&
                                subModel4.containsAny("Extended Cab", "Double Cab")
                            ) {
                                if ("Extended Cab" !in subModel4) added.add("Extended Cab")
                                if ("Double Cab" !in subModel4) added.add("Double Cab")
                            } else if (it.year.first > 2011 &&
                                "Extended Cab" in subModel4
                            ) {
                                if ("Double Cab" !in subModel4) added.add("Double Cab")
                                removed.add("Extended Cab")
                            } else if (it.year.first < 2012 &&
                                "Double Cab" in subModel4
                            ) {
                                if ("Extended Cab" !in subModel4) added.add("Extended Cab")
                                removed.add("Double Cab")
                            }
                        }
                    }
                    // ADDED, REMOVED and ORIGINAL are audit keys. The highlight marks the row with
                    // a POI spreadsheet colour index whenever anything changed.
                    if (added.isNotEmpty())
                        specs["Sub model4 ADDED"] = added.joinToString(SEPARATORNAME)
                    if (added.isNotEmpty() || removed.isNotEmpty())
                        highlightColor = IndexedColors.LIGHT_YELLOW.index
                    if (removed.isNotEmpty())
                        specs["Sub model4 REMOVED"] = removed.joinToString(SEPARATORNAME)
                    // Added names are never in subModel4 and removed names always are, so adding
                    // before removing does not cancel additions.
                    subModel4.addAll(added)
                    subModel4.removeAll(removed)
                    if (originalSubModel4 != subModel4.joinToString(SEPARATORNAME))
                        specs["Sub model4 ORIGINAL"] = originalSubModel4
                    // distinct guards against a name appearing twice in the parsed list.
                    specs["Sub model4"] = subModel4.distinct().toCarString()
                }
            }
        }
        return this
    }

    /**
     * Uses prepare's default, so line breaks stay in descriptions.
     */
    fun Collection<Product>.prepare() {
        forEach { it.prepare() }
    }

    /**
     * Blank or missing "auto" is left as is. Otherwise each transformed entry loses " HD", and "
     * Super Duty" is removed from the joined string.
     */
    fun Product.transformCars(): Product {
        if (specs["auto"].isNullOrBlank())
            return this
        specs["auto"] = transformCars(specs["auto"]!!.fromCarString())
            .map { it.remove(" HD") }
            .toCarString()
            .remove(" Super Duty")
        return this
    }

    /**
     * Materials are normalized first. A comma-separated material is braced so that it is read as a
     * list below. Bracing an already braced value is harmless, because fromCarString trims every
     * outer brace.
     */
    fun Product.translateSpecs(log: Boolean = true): Product {
        if (specs.containsKey("Материал"))
            specs["Материал"] = specs["Материал"]!!.replace("Mild Steel", "Steel")
        if (specs.containsKey("Материал") && specs["Материал"]!!.contains(","))
            specs["Материал"] = "{${specs["Материал"]}}"
        // Moves the value of each English key onto the target key. If several source keys are
        // present, the last one in eng overwrites the earlier ones and any existing target value.
        translations.filter { it.eng.isNotEmpty() }.forEach {
            it.eng.forEach { eng ->
                if (specs.containsKey(eng))
                    specs[it.spec] = specs.remove(eng)!!
            }
        }
        // "High/Low" becomes "{High,Low}", so each mode is translated separately.
        if (specs.containsKey("Режимы света"))
            specs["Режимы света"] = specs["Режимы света"]!!.split("/").toCarString()
        // Each element is trimmed and lowercased for lookup. An element without a translation
        // keeps its original, untrimmed text, and the list is re-encoded as a car string.
        translations.forEach {
            if (!specs.containsKey(it.spec))
                return@forEach
            val spec = specs[it.spec]!!.fromCarString().toMutableList()
            for (i in spec.indices) {
                val split = spec[i].trim().lowercase()
                val translation = it.translations.let { t -> t[split] }
                if (translation == null && log) {
                    val message = "No translation: ${it.spec} ${spec[i]}"
                }
                spec[i] = translation ?: spec[i]
            }
            specs[it.spec] = spec.toCarString()
        }
        // Keeps the first space-separated token with the marker, e.g. "IP67 rated" gives "IP67".
        // first throws NoSuchElementException when no token matches.
        if (specs.containsKey("Стандарт MIL"))
            specs["Стандарт MIL"] = specs["Стандарт MIL"]!!.split(' ').first { it.contains("MIL-") }
        if (specs.containsKey("Защита от физического воздействия"))
            specs["Защита от физического воздействия"] =
                specs["Защита от физического воздействия"]!!.split(' ').first { it.contains("IK") }
        if (specs.containsKey("Защита от воды и пыли"))
            specs["Защита от воды и пыли"] =
                specs["Защита от воды и пыли"]!!.split(' ').first { it.contains("IP") }
        return this
    }

    /**
     * Accessors over fixed spec keys; a missing key reads as "".
     */
    fun Product.getExactSelector(): String = specs["Exact Selector"] ?: ""
    fun Product.setExactSelector(value: String) { specs["Exact Selector"] = value }
    fun Product.getProductType(): String = specs["Тип товаров"] ?: ""
    fun Product.setProductType(value: String) { specs["Тип товаров"] = value }
    fun Product.getCarImages(): List<String> =
        specs.filterKeys { it.startsWith("Изображения товаров") }.values.toList()

    /**
     * All old image keys are removed first, so a shorter list leaves no stale higher indices.
     * filter builds a separate key list, so specs is not modified while its key set is iterated.
     * New keys are numbered "… 0", "… 1"….
     */
    fun Product.setCarImages(images: List<String>) {
        specs.keys
            .filter { it.startsWith("Изображения товаров") }
            .forEach { specs.remove(it) }
        images.forEachIndexed { index, s -> specs["Изображения товаров $index"] = s }
    }

    fun Product.imagesUrlEncode(): Product {
        // Guava's fragment escaper percent-encodes each character that is not allowed in a URL
        // fragment.
        setCarImages(getCarImages().map { UrlEscapers.urlFragmentEscaper().escape(it) })
        return this
    }

    /**
     * Merges into a set, so a fitment already listed is not duplicated.
     */
    fun Product.addAuto(vararg auto: CarString): Product {
        specs["auto"] = (specs["auto"] ?: "").fromCarString().toMutableSet().apply {
            addAll(auto)
        }.distinct().toCarString()
        return this
    }

    fun Product.getNotes(): Collection<String> = specs.filterKeys { it.startsWith(NOTES) }.values

    /**
     * Overwrites notes from index 0 without deleting existing note keys, so a shorter list leaves
     * older higher-numbered notes in place.
     */
    fun Product.setNotes(value: Collection<String>) {
        value.forEachIndexed { index, s ->
            specs["$NOTES${if (index == 0) "" else "$index"}"] = s
        }
    }

    /**
     * A non-negative index inserts at that position and throws if it is past the end; a negative
     * index appends. distinct keeps the first copy of a repeated note.
     */
    fun Product.addNote(text: String, index: Int = -1): Product {
        val list = getNotes().toMutableList()
        if (index >= 0) list.add(index, text)
        else list.add(text)
        setNotes(list.distinct())
        return this
    }

    /**
     * Each listed key that is present becomes a note "key: value", e.g. "Вес: 5", and the spec is
     * deleted when remove is true. The notes are written from index 0 onward, overwriting existing
     * notes at those positions.
     */
    fun Product.specsToNotes(specList: Collection<String>, remove: Boolean = true): Product {
        setNotes(specList
            .filter { specs.containsKey(it) }
            .map {
                "$it: ${
                    if (remove)
                        specs.remove(it)
                    else
                        specs[it]
                }"
            }
        )
        return this
    }

    /**
     * The product types are read before any insert. For each distinct type, a "!category" row and
     * an "Unsorted" row are put at the front. Because each insert goes to index 0, types A,B yield
     * Unsorted(B), !cat(B), Unsorted(A), !cat(A), followed by the original items.
     */
    fun addCategory(_items: Collection<Product>, category: String): List<Product> {
        val list = _items.toMutableList()
        list.map { it.getProductType() }.distinct().forEach {
            list.add(0, Product("", "", "", "", "", "", "", "", false,
                mutableMapOf("Наименование" to "!$category", "Тип товаров" to it)))
            list.add(0, Product("", "", "", "", "", "", "", "", false,
                mutableMapOf("Наименование" to "Unsorted", "Тип товаров" to it)))
        }
        return list
    }

    /**
     * Matches keys by containment, unlike the prefix match used for images and notes.
     */
    fun Product.getVideos(): Collection<String> =
        specs.filterKeys { it.contains("Адрес видео на YouTube или Vimeo") }.values

    fun Product.setVideos(value: Collection<String>) {
        specs.keys
            .filter { it.contains("Адрес видео на YouTube или Vimeo") }
            .forEach { specs.remove(it) }

        value
            .map { "https://youtu.be/${it.substringAfterLast('/').substringBefore('?')}" }
            .distinct()
            .forEachIndexed { index, s ->
                specs["Адрес видео на YouTube или Vimeo${if (index == 0) "" else " $index"}"] = s
            }
    }

    fun Product.specsToNotes(spec: Array<String>, remove: Boolean = true) =
        specsToNotes(spec.toList(), remove)

    fun Product.getSeries(): String = specs["Series"] ?: ""
    fun Product.setSeries(value: String) { specs["Series"] = value }

    /**
     * The three listed power and flux values are passed through HighestSpecValue, whose flag is
     * true only for current. Lifetime and flux then go through remove('.', ',').
     */
    fun Product.fixSpecs(): Product {
        // The typed local lets the function value be called with extension syntax.
        val findHighest: String.(Boolean) -> String = HighestSpecValue
        listOf(
            "Световой поток, Лм",
            "Мощность Вт.",
            "Потребление тока (Ампер)"
        ).forEach {
            if (specs.containsKey(it))
                specs[it] = specs[it]!!.findHighest(it == "Потребление тока (Ампер)")
        }

        listOf(
            "Срок службы (часы)",
            "Световой поток, Лм"
        ).forEach {
            if (specs.containsKey(it))
                specs[it] = specs[it]!!.remove('.', ',')
        }

        if (specs.containsKey("Срок службы (часы)"))
            specs["Срок службы (часы)"] = specs["Срок службы (часы)"]!!.replace(',', '.')

        return this
    }

    /**
     * Listed values that parse as a Float lose a zero fraction, so "12.0" gives "12" and "12.5"
     * stays "12.5". Float precision can change large values: "123456789" becomes "123456792".
     */
    fun Product.trimZero() {
        listOf(
            "Внутреннее пространство",
            "Диаметр центрального отверстия (DIA)",
            "Наименование",
            "Наименование товара (en_US)",
            "Описание",
            "Покрытие",
            "Полная нагрузка",
            "Посадочный диаметр",
            "Разболтовка",
            "Спарка",
            "Ссылка на витрину",
            "Сторона установки",
            "Тип болта",
            "Тип товаров",
            "Центральный колпачек (каталожный номер)",
            "Ширина профиля",
            "Weight"
        ).filter { specs.containsKey(it) && specs[it]!!.toFloatOrNull() != null }.forEach {
            specs[it] = specs[it]!!.toFloat().let { f ->
                if ((f % 1f) == 0f) f.toInt().toString() else f.toString()
            }
        }
    }

    fun Product.getNameRU(): String = specs["Наименование"] ?: ""
    fun Product.setNameRU(value: String) { specs["Наименование"] = value }
    fun Product.getNameUA(): String = specs["Наименование товара (uk_UA)"] ?: ""
    fun Product.setNameUA(value: String) { specs["Наименование товара (uk_UA)"] = value }
    fun Product.getNamePL(): String = specs["Наименование товара (pl_PL)"] ?: ""
    fun Product.setNamePL(value: String) { specs["Наименование товара (pl_PL)"] = value }
    fun Product.getNameEN(): String = specs["Наименование товара (en_US)"] ?: ""
    fun Product.setNameEN(value: String) { specs["Наименование товара (en_US)"] = value }

    /**
     * A missing "auto" is treated as an empty string before parsing.
     */
    fun Product.getAuto(): Set<CarString> =
        (specs["auto"] ?: "").fromCarString().filterNotBlank().toSet()

    /**
     * An empty set writes "", which prepare later turns into "all".
     */
    fun Product.setAuto(value: Set<CarString>) { specs["auto"] = value.toCarString() }

    fun Product.getBrand(): String = specs["Бренд"] ?: ""
    fun Product.setBrand(value: String) { specs["Бренд"] = value }

    fun Product.getDescriptionEN(): String = specs["Описание (en_US)"] ?: ""
    fun Product.setDescriptionEN(value: String) { specs["Описание (en_US)"] = value }

    fun Product.getDescriptionPL(): String = specs["Описание (pl_PL)"] ?: ""
    fun Product.setDescriptionPL(value: String) { specs["Описание (pl_PL)"] = value }

    fun Product.getDescriptionUA(): String = specs["Описание (uk_UA)"] ?: ""
    fun Product.setDescriptionUA(value: String) { specs["Описание (uk_UA)"] = value }

    /**
     * Creates empty name keys if they are missing, so the name getters and setters below always
     * have an entry.
     */
    fun Product.prepare(removeBR: Boolean = false): Product {
        specs.putIfAbsent("Наименование товара (en_US)", "")
        specs.putIfAbsent("Наименование", "")
        var nameRU = getNameRU()
        var nameEN = getNameEN()
        var nameUA = getNameUA()
        var namePL = getNamePL()

        if ((specs["auto"] ?: "").isBlank()) specs["auto"] = "all"
        // The raw string is split on commas, so braces stay on the end pieces; the contains test
        // is unaffected. Drive labels are stripped from names only when every fitment is a
        // Wrangler JK.
        if (specs["auto"]!!.split(SEPARATOR).run { isNotEmpty() && all { it.contains("Wrangler JK") } }) {
            specs["Sub model3"] = ""
            val list = arrayOf("4WD/RWD", "RWD/4WD", "4WD", "RWD")
            nameRU = nameRU.remove(*list)
            nameEN = nameEN.remove(*list)
            nameUA = nameUA.remove(*list)
            namePL = namePL.remove(*list)
        }

        // Removes spaces around slashes, so "Ford / Chevy" becomes "Ford/Chevy".
        nameRU = nameRU.replace(" /", "/").replace("/ ", "/").removeDoubleSpaces().trim()
        nameEN = nameEN.replace(" /", "/").replace("/ ", "/").removeDoubleSpaces().trim()
        nameUA = nameUA.replace(" /", "/").replace("/ ", "/").removeDoubleSpaces().trim()
        namePL = namePL.replace(" /", "/").replace("/ ", "/").removeDoubleSpaces().trim()

        // Only the Russian name is tested, but all four names are rewritten.
        if (nameRU.containsAll("1500", "New Model")) {
            nameRU = nameRU.replace("1500 New Model", "1500").replace("1500/1500", "1500")
            nameEN = nameEN.replace("1500 New Model", "1500").replace("1500/1500", "1500")
            nameUA = nameUA.replace("1500 New Model", "1500").replace("1500/1500", "1500")
            namePL = namePL.replace("1500 New Model", "1500").replace("1500/1500", "1500")
        }

        // "w/Light" becomes "w/ Light" only when no "w/ " appears anywhere in the name.
        if ("w/" in nameEN && "w/ " !in nameEN) {
            nameEN = nameEN.replace("w/", "w/ ")
        }

        setNameRU(nameRU)
        setNameEN(nameEN)
        setNameUA(nameUA)
        setNamePL(namePL)

        // The year span from getNameYear is removed first; it is "" when auto is "all", so the
        // name is then used unchanged.
        specs[URLEND] = toUrl(getNameEN().remove(getNameYear(getAuto())))

        // clearHtml has already stripped attributes, so these replacements act on the remaining
        // markup and text. A description that reduces to an empty paragraph is stored as "".
        getDescriptionEN().clearHtml(removeBR).replace("& nbsp;", "&nbsp;").remove(COLOR).let {
            setDescriptionEN(if (it == "<p></p>") "" else it)
        }
        // The product's own description field gets the same cleanup, without the empty-paragraph
        // check.
        description = description.clearHtml(removeBR).replace("& nbsp;", "&nbsp;").remove(COLOR)

        // Without "Sub model4", leftover audit keys such as "Sub model4 ADDED" are deleted.
        if (!specs.containsKey("Sub model4"))
            specs.keys
                .filter { it.contains("Sub model4") }
                .forEach { specs.remove(it) }

        imagesUrlEncode()

        return this
    }

    fun String.clearHtml(removeBR: Boolean = false): String {
        // Wrapping the input gives the fragment one known root to select from. The "*" selector
        // matches only descendants, so the wrapper's id survives for htmlFirst.
        val doc: Document = "<span id=\"remove-main\">$this</span>".parseHtml()
        if (removeBR)
            doc.select("span#remove-main br")
                .forEach { br -> br.remove() }
        doc.select("span#remove-main *")
            .forEach { it.clearAttributes() }
        return doc.htmlFirst("span#remove-main")
    }

    /**
     * Each listed character becomes '-'. Runs of dashes are then collapsed, and the result is
     * lowercased with outer dashes trimmed. "LED Light Bar, 20in." becomes "LED-Light-Bar--20in-",
     * then "led-light-bar-20in".
     */
    fun toUrl(_str: String): String =
        listOf('/', '\n', '\r', '\t', '\u0000', '\u000C', '`', '?', '*', '\\', '<', '>', '|', '\"', '\"', ':', '&', ' ', '.', ',', '+', '®')
            .fold(_str) { acc, next -> acc.replace(next, '-') }
            .let {
                var x = it
                // One replace pass turns "a---b" into "a--b", so the loop repeats until no double
                // dash is left.
                while ("--" in x) {
                    x = x.replace("--", "-")
                }
                x
            }
            .lowercase(Locale.getDefault()).trim('-')

    /**
     * Returns "" for an empty list or "all". The year is dropped, and "Ram||1500" and "Dodge||Ram
     * 1500" both become "Dodge Ram||1500". GMC and Chevrolet are grouped together, each group is
     * named by BrandGroupName, and the groups are joined with "/". The literal replacements then
     * merge repeated model names.
     */
    fun getNameCar(_cars: Iterable<CarString>): String {
        if (_cars.toList().isEmpty() || "all" in _cars)
            return ""
        return _cars.map {
                it.substringAfter("||")
                    .replace("Ram||", "Dodge Ram||")
                    .replace("Dodge||Ram ", "Dodge Ram||")
            }.distinct()
            .map { BrandModel(it.split("||")[0], it.split("||")[1]) }
            .groupBy { if (arrayOf("GMC", "Chevrolet").any { m -> m == it.brand }) "Chevy" else it.brand }
            .values
            .joinToString("/", transform = BrandGroupName)
            .replace("Ram 1500/1500 Classic", "Ram 1500")
            .replace("Ram 1500 Classic/1500", "Ram 1500")
            .replace("Silverado 1500/Silverado 1500", "Silverado 1500")
            .replace("Sierra 1500/Sierra 1500", "Sierra 1500")
            .replace("Wrangler JK/Wrangler JL", "Wrangler JK/JL")
            .replace("Wrangler JL/Wrangler JK", "Wrangler JK/JL")
    }

    /**
     * Years are parsed from the first field, de-duplicated and sorted. firstAndLast's output is
     * joined with "-" after TwoDigitYear is applied; a non-numeric year makes toInt throw.
     */
    fun getNameYear(cars: Collection<CarString>): String {
        if (cars.isEmpty() || "all" in cars)
            return ""
        return cars.map { it.split("||")[0] }
            .distinct()
            .map { it.toInt() }
            .sorted()
            .firstAndLast()
            .joinToString("-", transform = TwoDigitYear)
    }

    fun transformCars(_cars: Iterable<CarString>): List<CarString> {
        // Drops entries that are only pipes or blank. "all" anywhere returns the filtered list
        // untouched, and nothing left gives ["all"].
        val cars = _cars.filter { it.remove('|').isNotBlank() }
        if ("all" in cars)
            return cars.toList()
        if (cars.isEmpty())
            return listOf("all")

        // The years of all entries are the context for the decisions made on each entry below.
        val years =
            cars.map { it.split("||")[0].toInt() }

        val add = mutableSetOf<CarString>()

        val list = cars
            .map { carStringX ->
                var x = carStringX
                // Case-insensitive replacement upper-cases the code, so "Wrangler jl" becomes
                // "Wrangler JL".
                x = x.replace("JL", "JL", true)
                x = x.replace("JK", "JK", true)
                    .replace("JT", "JT", true)
                    .replace("(New Body Style)", "New Body Style")
                    .replace("(New Body Style)", "New Body Style")
                    .replace("1500 New Body Style", "1500 New Model")
                    .replace("2500 New Body Style", "2500 New Model")
                    .replace("3500 New Body Style", "3500 New Model")
                    .replaceIf("1500 Classic", "1500", YearBefore2019)
                    .replace("1500 Limited", "1500")
                    .replaceIf("Gladiator", "Gladiator JT", NotGladiatorJT)
                    .replace("Silverado 1500 LD (Legacy)", "Silverado 1500")
                    .remove("Super Duty")
                    .trim()
                x = x.remove("HD").trim()
                x = x.replace("New Body Style", "New Model")
                // A model written only as "JT" is renamed Gladiator.
                x = x.replace("||JT", "||Gladiator")
                val splitted = x.split("||").toMutableList()
                // A bare Wrangler gets its generation from the year: 2019+ JL, 2007–2018 JK,
                // 1997–2006 TJ, 1987–1995 YJ and 1945–1986 CJ. Years 1996 and before 1945 get no
                // suffix.
                if (splitted[1] == "Jeep" && splitted[2] == "Wrangler") {
                    val year = splitted[0].toInt()
                    when (year) {
                        in 2019..Int.MAX_VALUE -> splitted[2] += " JL"
                        in 2007..2018 -> splitted[2] += " JK"
                        in 1997..2006 -> splitted[2] += " TJ"
                        in 1987..1995 -> splitted[2] += " YJ"
                        in 1945..1986 -> splitted[2] += " CJ"
                    }
                }
                // For example, {2018||Ram||1500, 2020||Ram||1500} turns the 2020 entry into "1500
                // Classic" because another year falls in 2005–2018. Without such a year it becomes
                // "1500 New Model".
                if (splitted[0].toInt() in 2019..2023 && splitted[1].let { it == "Ram" || it == "Dodge" } && splitted[2].endsWith("1500")) {
                    if (years.any { year -> year in 2005..2018 })
                        splitted[2] += " Classic"
                    else
                        splitted[2] += " New Model"
                }
                if (splitted[0].toInt() == 2019) {
                    if (years.any { year -> year in 2020..2023 } && (splitted[1] == "GMC" || splitted[1] == "Chevrolet")
                            && (splitted[2].contains("Sierra") || splitted[2].contains("Silverado")) && splitted[2].endsWith("1500"))
                        splitted[2] += " New Model"
                }
                // With 2023 present, a 2022 GM 1500 becomes New Model, and a 2020 entry with the
                // unsuffixed model is queued. The name then ends with "New Model", so the block
                // below no longer matches it and the suffix is added only once.
                if (splitted[0].toInt() == 2022) {
                    if (2023 in years && (splitted[1] == "GMC" || splitted[1] == "Chevrolet")
                            && (splitted[2].contains("Sierra") || splitted[2].contains("Silverado")) && splitted[2].endsWith("1500")) {
                        add.add("2020||" + splitted[1] + "||" + splitted[2])
                        splitted[2] += " New Model"
                    }
                }
                if (splitted[0].toInt() == 2022) {
                    if (years.any { year -> year in 2023..2024 }&& (splitted[1] == "GMC" || splitted[1] == "Chevrolet")
                            && (splitted[2].contains("Sierra") || splitted[2].contains("Silverado")) && splitted[2].endsWith("1500"))
                        splitted[2] += " New Model"
                }
                // Strips the LD and LTD trim markers from the model.
                splitted[2] = splitted[2].remove("LD").trim()
                splitted[2] = splitted[2].remove("LTD").trim()
                x = splitted.joinToString("||")
                x
            }
            .toMutableList()
            .apply {
                addAll(add)
            }
            .distinct()

        // Ram trucks are listed both under Dodge and under Ram
        val res = mutableSetOf<CarString>()
        // Each entry gains a mirrored form: "2015||Dodge||Ram 1500" gives "2015||Ram||1500", and
        // the reverse also holds. Other entries are re-added unchanged, and the set drops
        // duplicates once the originals are added.
        list.forEach {
            val splitted = it.split("||").toMutableList()
            if (splitted[1] == "Dodge" && "Ram" in splitted[2]) {
                splitted[1] = "Ram"
                splitted[2] = splitted[2].remove("Ram").trim()
            } else if (splitted[1] == "Ram") {
                splitted[1] = "Dodge"
                splitted[2] = "Ram " + splitted[2]
            }
            res.add(splitted.joinToString("||"))
        }
        res.addAll(list)
        return res.toList()
    }

    /**
     * A category placeholder with every other field blank and only the Russian name set.
     */
    fun getCategoryProduct(name: String): Product {
        return Product("", "", "", "", "", "", "", "", false,
            specs = mutableMapOf()
        ).also {
            it.setNameRU(name)
        }
    }

}
