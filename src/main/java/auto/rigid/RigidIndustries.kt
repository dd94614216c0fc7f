/*
 * Crawls a lighting maker's catalog pages, turns each product page into a Product with normalized
 * specs, and writes one spreadsheet per category. main first runs links, which saves
 * category-to-URL lists to rigid.json. loadItems then reads that file back and uses a Collector to
 * run product on every URL, merging extra columns from add-rigid.xlsx. Each product then passes
 * through applyMapping, a chain of name- and SKU-based rules and vehicle fitment from
 * auto_sku.json before Writer saves the files. assignAutoToSku builds a SKU-to-vehicle map from
 * the site's vehicle finder, but main does not call it.
 */
package auto.rigid

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.Connection
import util.CarUtil
import util.CarUtil.getSeries
import util.CarUtil.setAuto
import util.CarUtil.setCarImages
import util.CarUtil.setExactSelector
import util.CarUtil.setProductType
import util.CarUtil.setSeries
import util.Util
import util.Util.castTo
import util.Util.connect
import util.Util.contentFirst
import util.Util.exists
import util.Util.gget
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.joinToString
import util.Util.parseHtml
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.Util.toJson
import util.Util.writeFile
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import java.io.File

object RigidIndustries {

    @JvmStatic
    fun main(args: Array<String>) {
        // This must run before loadItems, because it rewrites rigid.json, which loadItems reads.
        links()

        val items = loadItems()
        // Maps each SKU to vehicle strings; assignAutoToSku produces values shaped as
        // "year||make||model".
        val autos = Gson().fromJson<Map<String, List<String>>>(Util.readString("auto_sku.json"), object : TypeToken<Map<String, List<String>>>() {}.type)

        // Items are changed in place, so the grouped map passed to the writer below carries every
        // edit.
        for (item in items.values.flatten()) {
            // Runs first so that the later rules see the renamed keys, such as "Тип луча".
            applyMapping(item)
            item.setProductType("LED")
            // After lowercasing, a part equals its uppercase only if it has no letters, so
            // "SR-SERIES" becomes "Sr-Series" while a part like "360" stays as it is.
            item.setSeries(item.getSeries().lowercase().split('-').joinToString("-") {
                if (it.uppercase() == it) it else it.replaceFirstChar { c -> c.uppercase() }
            })
            // A missing beam type becomes an empty string; otherwise words are split on spaces,
            // translated, and joined with '/', e.g. "Spot Flood" becomes "точечный/заливающий".
            item.specs["Тип луча"] = (item.specs["Тип луча"] ?: "").split(' ').joinToString('/') {
                when(it.lowercase()) {
                    "wide"->"широкий"
                    "flood"->"заливающий"
                    "spot"->"точечный"
                    "combo"->"комбинированный"
                    "scene"->"сценический"
                    "photon"->"фотон"
                    else-> it
                }
            }

            // This per-SKU override comes after the generic series normalization, so that
            // normalization does not change it.
            if (item.sku == "110312EM")
                item.setSeries("E-Series")

            // Any non-blank value is replaced by a fixed label; blank or absent values are left
            // alone.
            if (item.specs["California Residents:"]?.isNotBlank() == true) {
                item.specs["California Residents:"] ="Prop65 Warning"
            }

            // Only values with '/' are reduced; each part is cut at its first '-' and parsed as an
            // Int, e.g. "20/40-50" gives 20 and 40, so 40 is stored. A part that is not a plain
            // integer makes toInt throw.
            var power = item.specs["Мощность Вт."]
            if (power?.contains("/") == true) {
                power = power.split("/").maxOf { it.substringBefore('-').toInt() }.toString()
                item.specs["Мощность Вт."] = power.substringBefore('.')
            }

            // Same reduction as power, but each part is trimmed, so "1000 / 2000" yields 2000.
            var lumen = item.specs["Световой поток, Лм"]
            if (lumen?.contains("/") == true) {
                lumen = lumen.split("/").maxOf { it.substringBefore('-').trim().toInt() }.toString()
                item.specs["Световой поток, Лм"] = lumen
            }

            if (item.name.contains("pair", true)) {
                item.specs["Количество"] = "2PC Set"
            }

            if (item.name.contains("flush mount", true)) {
                item.specs["Тип монтажа"] = "Скрытый монтаж"
            }

            // The order matters: "RGB" is also contained in "RGBW" and "RGBWW", so the longest
            // pattern must be tested first.
            if (item.name.contains("RGBWW", true)) {
                item.specs["Подсветка"] = "RGBWW"
            } else if (item.name.contains("RGBW", true)) {
                item.specs["Подсветка"] = "RGBW"
            } else if (item.name.contains("RGB", true)) {
                item.specs["Подсветка"] = "RGB"
            }

            if (item.name.contains("Chase Bar", true))
                item.specs["Сторона установки"] = "Зад"

            // These strings match the post-normalization form: "lighting kit, sr-series" was split
            // on '-' and capitalized above to "Lighting kit, sr-Series".
            item.setSeries(
                item.getSeries()
                    .replace("Lighting kit,  sr-Series", "SR-Series")
                    .replace("Lighting kit, rds  sr-Series", "SR-Series")
                    .replace("Lighting kit, sr-Series", "SR-Series")
            )

            // SKUs absent from auto_sku.json keep their current vehicle list. If any entry
            // mentions RAPTOR, the sub model is set, and the word is then stripped from every
            // entry before CarUtil.transformCars.
            autos[item.sku]?.let {
                if (it.any { it.contains("RAPTOR", true) }) {
                    item.specs["Sub model"] = "Raptor"
                }

                val transformed = it.map { it.remove("RAPTOR", ignoreCase = true).trim() }
                item.setAuto(CarUtil.transformCars(transformed).toSet())
            }

            // A more specific selector overwrites the plain "Bar". Because of the else-if chain,
            // only the first matching name word applies, so a "Chase RGB" bar gets "Bar, Rear".
            if (item.category == "Bar") {
                item.setExactSelector("Bar")
                if (item.name.contains("Chase", true)) item.setExactSelector("Bar, Rear")
                else if (item.name.contains("RGB", true)) item.setExactSelector("Bar, RGB")
                else if (item.name.contains("Roof", true)) item.setExactSelector("Bar, Kit, Roof")
                else if (item.name.contains("Kit", true)) item.setExactSelector("Bar, Kit")
            }

            if (item.sku == "46726" || item.sku == "46724") {
                item.specs["Размер фары"] = "40\""
            }

            // This runs last so it also cleans values set by the rules above; mapValues builds a
            // new map, which replaces specs.
            item.specs = item.specs.mapValues { it.value.remove("cannot measure") }.toMutableMap()
        }

        // The writer produces one workbook per category, named "<category>-Rigid", in the rigid
        // directory.
        val writer = Writer.forCars()
        writer.directory = File("rigid")
        items.forEach { (category, categoryItems) ->
            writer.writeXlsx("$category-Rigid", categoryItems)
        }
    }

    private fun loadItems(): Map<String, List<Product>> {
        // Category name to product URLs, as written by links.
        val links = Gson().fromJson<Map<String, List<String>>>(Util.readString("rigid.json"), object : TypeToken<Map<String, List<String>>>() {}.type)
        // The Collector is fed (link, category) pairs and gets back the collection that product
        // returns for each page.
        val collector = Collector { (link, category): Pair<String, String> -> product(link, category) }
        collector.retryAmount = 1
        // Every row needs a String "Part Number"; rows that share a part number keep only the last
        // one.
        val add = Util.readExcelRows("add-rigid.xlsx").associateBy { it["Part Number"] as String }
        collector.threads = 10
        // Categories are collected one after another; the ten threads only apply within a
        // category.
        val allItems = links.map { category ->
            val items = collector.collectProductsAsync(category.value.map { it to category.key })
            items.forEach {
                // These header strings, including trailing spaces, must match the sheet exactly. A
                // SKU missing from the sheet, or an empty cell, gives "".
                listOf(
                    "Package Height (in.)",
                    "Package Width (in.)",
                    "Package Depth (in.)",
                    "Package Weight (lbs)",
                    "Product Family",
                    "UPC (GTIN) Code",
                    "Product Description - 240 Character ",
                    "Prop 65 Warning Required? ",
                ).forEach { c -> it.specs[c] = add[it.sku]?.get(c) as String? ?: "" }
                // The category is stored in specs so that items can be regrouped after they move
                // between lists.
                it.specs["category"] = category.key
            }
            category.key to items.toMutableList()
        }.toMap().toMutableMap()
        // Backlit items are moved into the Pod category
        allItems.remove("Backlit")!!.forEach {
            if (it.name.contains(" pod", true)) {
                allItems["Pod"]!!.add(it)
            } else {
                allItems["Pod"]!!.add(it)
            }
        }
        allItems["Bar"]!!.forEach {
            if (it.name.contains("Fog", true)) {
                allItems[""]
            }
        }
        // This resets each item's stored category to the list it now sits in, so the moved Backlit
        // items are grouped as Pod below.
        allItems.forEach { (k, v) -> v.forEach {
            it.specs["category"] = k
        } }
        // distinctBy keeps the first occurrence of a link in iteration order, so a URL found in
        // two lists stays only in the earlier category.
        return allItems.values.flatten().distinctBy { it.link }.groupBy { it.specs["category"]!! }.mapValues { it.value.toMutableList() }.toMutableMap()
    }

    private fun applyMapping(product: Product) {
        // Each source key that is present is moved to its target name and overwrites any value
        // already under that target; absent keys are skipped.
        Static.mapping.forEach { (k, v) -> if (product.specs.containsKey(k)) product.specs[v] = product.specs.remove(k)!! }
    }

    internal fun product(link: String, category: String): Collection<Product> {
        val all = link.getCached()

        val specs = LinkedHashMap<String, String>()
        // Header cell texts are paired with their column indexes, and values are read from the
        // first body row by those indexes. A repeated header text keeps the later column. Without
        // a thead or a body row, the non-null assertions throw.
        val specsTable = all.selectFirst("""div[id="product.info.specifications"] table""")
        if (specsTable != null) {
            val keys = specsTable.selectFirst(":root thead")!!.select(":root th").mapIndexed { index, element -> element.text() to index }
            val specsValues = specsTable.selectFirst(":root tbody tr")!!
            // Only the first row is used; a table with zero or several rows is only printed for a
            // manual check.
            if (specsTable.select(":root tbody tr").let { it.isEmpty() || it.size > 1 }) {
                println("Check $link")
            }
            for ((key, it) in keys) {
                specs[key] = specsValues.child(it).text()
            }
        }

        // Each attached file link is stored under a numbered key: "Файл 0", "Файл 1", and so on.
        all.select("div.am-fileline a").forEachIndexed { i, element -> element.apply {
            specs["Файл $i"] = href()
        }
        }

        // The main description comes first. The features and "comes with" blocks are added with a
        // bold heading only when they are non-blank, so empty sections leave no stray heading.
        val description = sequence {
            yield(all.htmlFirst("""div[itemprop="description"]""", ""))
            yield(all.htmlFirst("div.featured", "").let { if (it.isBlank()) "" else "<p><b>Features</b></p>$it" })
            yield(all.htmlFirst("div.light-come-with", "").let { if (it.isBlank()) "" else "<p><b>Product Comes With</b></p>$it" })
        }.joinToString("")
        // Every attribute except href and src is removed from every element, and "LEARN MORE"
        // links are dropped.
        val doc = "<body>$description</body>".parseHtml().apply {
            this.select("*").forEach { it.attributes().removeAll { attribute -> attribute.key != "href" && attribute.key != "src" } }
            this.select("a").filter { it.text() == "LEARN MORE" }.forEach { it.remove() }
        }
        val description2 = doc.body().html().remove("&lt;")

        // Images are left empty here and filled by setCarImages below; availability and special
        // price are fixed values.
        val product = Product(
            name = all.textFirst("div.page-title-wrapper"),
            category = category,
            images = "",
            description = description2,
            price = all.contentFirst("""meta[property="product:price:amount"]"""),
            priceSpecial = "",
            sku = all.textFirst("""h2[itemprop="sku"]""").trim(),
            parent = "",
            available = false,
            specs = specs,
            link = link,
        )

        // The first init script that holds the gallery placeholder is taken; if the page has none,
        // first throws.
        val script = all.select("""script[type="text/x-magento-init"]""").first { it.html().contains("""data-gallery-role=gallery-placeholder""") }
        val images = ArrayList<String>()
        var video: Any? = null
        // The gallery list sits under the "data" key of the first value of the first value of the
        // script's JSON object.
        val jsonScript = Gson().fromJson<Map<String, Any?>>(script.html(), object : TypeToken<Map<String, Any?>>() {}.type)
            .values.first().let { castTo<Map<String, Any?>>(it) }
            .values.first().let { castTo<Map<String, Any?>>(it) }["data"].let { castTo<Iterable<Any?>>(it) }
        // Entries without videoUrl add their "full" image; among video entries, only the first URL
        // is kept.
        jsonScript.forEach { it as Map<*, *>
            if (it["videoUrl"] == null) {
                images.add(castTo(it["full"]))
            } else {
                if (video == null) {
                    video = castTo(it["videoUrl"])
                }
            }
        }
        product.setCarImages(images)
        if (video != null) {
            // The cast lets the Any? video value go into the String-typed specs map.
            @Suppress("UNCHECKED_CAST")
            (product.specs as MutableMap<String, Any?>)["Адрес видео на YouTube или Vimeo"] = video
        } else {
            product.specs["Адрес видео на YouTube или Vimeo"] = "https://youtu.be/XVI5BbD3eNU" // default video
        }

        // Each page yields exactly one product.
        return listOf(product)
    }

    /**
     * Listing pages ?p=1 up to ?p=100 are walked per category, stopping at the first page without
     * product links.
     */
    private fun links() {
        val categoryLinks = listOf(
            "Fog" to "https://www.rigidindustries.com/lights/product/fog-lights.html",
            "Rock Light" to "https://www.rigidindustries.com/lights/product/rock-lights.html",
            "Bar" to "https://www.rigidindustries.com/lights/product/bars.html",
            "Pod" to "https://www.rigidindustries.com/lights/product/pods.html",
            "Rear" to "https://www.rigidindustries.com/lights/product/rear-facing.html",
            "Backlit" to "https://www.rigidindustries.com/lights/product/backlit.html",
            "Wiring" to "https://www.rigidindustries.com/shop-products/product/wiring.html",
            "Hardware Kits" to "https://www.rigidindustries.com/shop-products/product/hardware.html",
            "Cover" to "https://www.rigidindustries.com/shop-products/product/light-covers.html",
            "Kits" to "https://www.rigidindustries.com/catalog/category/view/s/vehicle-kits-and-mounts/id/3262/",
        ).map { category ->
            println(category.second)
            val links = ArrayList<String>()
            for (i in 1..100) {
                println(i)
                val page = "${category.second}?p=$i".print().getCached()
                if (page.exists("a.product-item-link[href]")) {
                    links.addAll(page.select("a.product-item-link[href]").href())
                } else {
                    break
                }
            }
            // Pairs are de-duplicated by URL in list order, so a product listed under both "Bar"
            // and "Kits" is saved only under "Bar".
            links.map { it to category.first }
        }.flatten().print().distinctBy { it.first }.groupBy { it.second }.mapValues { it.value.map { it.first } }
        categoryLinks.toJson().writeFile("rigid.json")
    }

    @Suppress("unused")
    private fun assignAutoToSku(): MutableMap<String, MutableList<String>> {
        val skuAutos = mutableMapOf<String, MutableList<String>>()
        val years = Gson().fromJson<Map<String, String>>(Util.readString("years.json"), object : TypeToken<Map<String, String>>() {}.type)
        // Only the first year entry from years.json is queried.
        for ((yearVal, yearText) in years.entries.take(1)) {
            // The finder endpoint returns option tags; each option's value becomes the key for the
            // next request, and its text becomes the label.
            val manufactures = "https://www.rigidindustries.com/amfinder/index/options/".connect()
                .method(Connection.Method.POST)
                .xhr()
                .ignoreContentType(true)
                .data("dropdown_id", "25")
                .data("parent_id", yearVal)
                .data("use_saved_values", "0")
                .data("parent_dropdown_id", "22")
                .execute().body().let { "<body>$it</body>".parseHtml() }
                .select("option")
                .associate { it.attr("value").trim() to it.text().trim() }
            for ((manuVal, manuText) in manufactures) {
                // Placeholder options are skipped.
                if (manuText.contains("Please Select")) continue
                "$yearText $manuText".print()

                val models = "https://www.rigidindustries.com/amfinder/index/options/".connect()
                    .method(Connection.Method.POST)
                    .xhr()
                    .ignoreContentType(true)
                    .data("dropdown_id", "28")
                    .data("parent_id", manuVal)
                    .data("use_saved_values", "0")
                    .data("parent_dropdown_id", "25")
                    .execute().body().let { "<body>$it</body>".parseHtml() }
                    .select("option").toList().filter { it.attr("value") != "0" }
                    .associate { it.attr("value").trim() to it.text().trim() }
                for ((modelVal, modelText) in models) {
                    if (modelText.contains("Please Select")) continue
                    "$yearText $manuText $modelText".print()
                    // The vehicle string uses "||" separators; main's auto_sku.json values follow
                    // the same form.
                    val auto = "$yearText||$manuText||$modelText"
                    // The search slug combines the year text, the slugged make and model, and the
                    // model option value, and each result page is fetched to read its SKU.
                    val products = "https://www.rigidindustries.com/shop-vehicles.html?find=$yearText-${manuText.toSlug()}-${modelText.toSlug()}-$modelVal".gget()
                        .select("a.product-item-link[href]")
                        .href()
                        .map { it.getCached() }
                    for (i in products) {
                        val sku = i.textFirst("""h2[itemprop="sku"]""")
                        // A SKU collects one entry per result link, so a SKU that appears twice
                        // for a vehicle lists that vehicle twice.
                        skuAutos.computeIfAbsent(sku) { mutableListOf() }.add(auto)
                    }
                }
            }
        }
        return skuAutos
    }

    /**
     * Trims, lowercases and replaces spaces with '-', e.g. " Grand Cherokee" becomes
     * "grand-cherokee".
     */
    private fun String.toSlug() = this.trim().lowercase().replace(' ', '-')

    object Static {
        // mapping.json is read when Static is first accessed, giving a map from source spec key to
        // target key.
        val mapping: Map<String, String> =
            Gson().fromJson(Util.readString("mapping.json"), object : TypeToken<Map<String, String>>() {}.type)
    }
}
