/*
 * Scrapes the product pages listed in "baja-uniq" and writes one spreadsheet row per product
 * variant to "baja-raw". main passes those links to the collector, which calls product once per
 * link. product reads the JSON embedded in the page plus its HTML tables, files and notes. main
 * then drops known SKUs and excluded brands or vehicle types, and runs renameSpecs and then
 * matchSeries on each remaining item. The writer, configured once when the object loads, applies
 * its column renames and skips. collectLinks is a separate step that gathers catalog links into
 * the "baja" list.
 */
package auto.bajadesigns

import com.google.gson.Gson
import util.CarUtil
import util.CarUtil.setCarImages
import util.CarUtil.setSeries
import util.CarUtil.toCarString
import util.Util
import util.Util.connect
import util.Util.containsAll
import util.Util.containsAny
import util.Util.equalsAny
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.getCached
import util.Util.href
import util.Util.mapAsync
import util.Util.parseHtml
import util.Util.remove
import util.Util.substringAfter
import util.Util.writeFile
import util.parser.Collector
import util.parser.Product
import util.parser.Writer
import kotlin.math.round
import kotlin.system.exitProcess

object BajaDesigns {

  /**
   * main skips any product whose sku equals one of these lines.
   */
  private val exists = Util.readLines("exists")
  private val links = Util.readLines("baja", emptyList())

  /**
   * The collector is given product as its per-link parser; main supplies the link list.
   */
  private val collector = Collector(::product)
  /**
   * English keys are renamed to the output column names, and the listed columns and spec names are
   * left out of the written file.
   */
  private val writer = Writer().apply {
    renameColumn("name", "original name")
      .renameColumn("sku", "Код артикула")
      .renameColumn("price", "Цена")
      .renameColumn("description", "Описание (en_US)")
      .skipColumns("category", "main image", "images", "price special", "parent", "available")
      .skipSpecs(
        "Lighting Quantity",
        "Lighting Modes",
        "Lighting Type",

        "Bezel Material",
        "Mounting Hardware Material",
        "Lighting Technology",
        "Patent No.",
        "DOT Approved",

        "Secondary Amperage Rating (A)",
        "Secondary Brightness (Lumens)",
        "Secondary Light Quantity",
        "Secondary Lighting Technology",
        "Secondary Lighting Type",
        "Secondary Wattage (W)",

        "Backlight Amperage Rating (A)",
        "Backlight Wattage (W)",

        "Bracket Material",
        "License Plate Light",

        "Average Rated Life (hr.)",
        "Battery Cable",

        "Kit",
        "Universal or Specific",
      )
  }

  /**
   * Renames apply in the listed order, since mapOf and filterKeys keep insertion order. Only keys
   * the product actually has reach RenameSpec. Both "Color" and "Housing Color" target the same
   * name.
   */
  private fun renameSpecs(product: Product) {
    mapOf(
      "Color" to "Цвет",
      "IR Wavelength" to "Длина инфракрасной волны",
      "Light Quantity" to "Количество",
      "Lens Color" to "Цвет линз",
      "Lens Material" to "Материал линз",
      "Mounting Hardware Included" to "Крепеж в комплекте",
      "Light Pattern" to "Тип луча",
      "Brightness (Lumens)" to "Световой поток, Лм",
      "Wattage (W)" to "Мощность Вт.",
      "Housing Material" to "Материал корпуса",
      "Housing Color" to "Цвет",
      "Voltage" to "Напряжение питания макс.",
      "Wiring Harness Included" to "Проводка в комплекте",
      "Standards/Compliance (Water Resistance)" to "Стандарт защиты от воды",
      "Standards/Compliance (SAE)" to "Стандарт SAE",
      "Size" to "Размер фары",
    )
      .filterKeys(product.specs::containsKey)
      .forEach(RenameSpec(product))
  }

  /**
   * Sets the series from known model names found, ignoring case, in the product name or its
   * Description spec. Fixed SKU lists and name patterns override the generic result. An item with
   * no match whose name marks it as an accessory gets no series at all.
   */
  private fun matchSeries(product: Product) {
    // The list repeats entries such as "XL Pro"; distinct below drops repeated matches. The
    // LongestFirst comparator fixes the order of matches and so decides which one firstOrNull
    // returns.
    val possibleMatches = arrayOf(
      "XL80",
      "XL80 Pro",
      "XL80 Sport",
      "XL80 Racer Edition",
      "XL Pro",
      "XL Sport",
      "XL Racer Edition",
      "XL-R",
      "XL-R 80",
      "XL-R Pro",
      "XL-R Sport",
      "XL-R Racer Edition",
      "XL",
      "XL Pro",
      "XL Sport",
      "XL Racer Edition",
      "XL Linkable",
      "S1",
      "S1 SAE",
      "S1 Pro",
      "S1 Sport",
      "S1 Racer Edition",
      "S2",
      "S2 SAE",
      "S2 Pro",
      "S2 Sport",
      "S2 Racer Edition",
      "LP6",
      "LP6 Pro",
      "LP6 Sport",
      "LP6 Racer Edition",
      "LP4",
      "LP4 Pro",
      "LP4 Sport",
      "LP4 Racer Edition",
      "LP9",
      "LP9 Pro",
      "LP9 Sport",
      "LP9 Racer Edition",
      "S8",
      "S8 Pro",
      "S8 Sport",
      "S8 Racer Edition",
      "Squadron",
      "Squadron SAE",
      "Squadron Pro",
      "Squadron Sport",
      "Squadron Racer Edition",
      "Squadron-R",
      "Squadron-R SAE",
      "Squadron-R Pro",
      "Squadron-R Sport",
      "Squadron-R Racer Edition",
      "OnX6",
      "OnX6+",
      "RTL-S",
      "RTL-M",
      "RTL-M Mini",
      "RTL",
    ).sortedWith(LongestFirst())

    // Plain substring matching lets short names match inside longer ones: a name containing "S2
    // Pro" matches both "S2 Pro" and "S2".
    val match = possibleMatches
      .filter { product.name.contains(it, true) || product.specs["Description"].orEmpty().contains(it, true) }
      .distinct()

    // This check runs only when nothing matched, so a matched accessory still gets a series.
    if (match.isEmpty() && product.name.containsAny("Rock Light", "Dome Light", "Light Pod", "Wire Hider", "Wiring Harness", "Mount - Universal", "Fuse")) {
      return
    }

    // For these SKUs every matched model is kept, joined by toCarString, instead of just the
    // first.
    if (
      product.sku in arrayOf(
        "640165", "613609",
        "640115", "640117", "640167", "613600",
        "640122", "640119", "613606",
        "640163", "660304", "447550", "447551", "447588", "447006", "630803",
        "447507", "640088", "447585", "447567", "448057",
      )
    ) {
      product.setSeries(match.toCarString())
      return
    }

    // From here on, hand-picked pairs of series replace whatever was matched; the UP-suffixed SKUs
    // share the base SKU's pair.
    if (product.sku.equalsAny("447761UP", "447762UP", "447762", "447761")) {
      product.setSeries(CarUtil.toCarString("Squadron SAE", "S2 Sport"))
      return
    }

    if (product.sku == "447564") {
      product.setSeries(CarUtil.toCarString("S2 Sport", "Squadron"))
      return
    }

    if (product.sku == "448055") {
      product.setSeries(CarUtil.toCarString("S1", "Squadron SAE"))
      return
    }

    if (product.sku == "447506") {
      product.setSeries(CarUtil.toCarString("Squadron Sport", "S8"))
      return
    }

    if (product.sku == "448054") {
      product.setSeries(CarUtil.toCarString("Squadron Sport", "S1"))
      return
    }

    if (product.sku == "447763" || product.sku == "447763UP") {
      product.setSeries(CarUtil.toCarString("Squadron Pro", "S2 Sport"))
      return
    }

    if (product.sku == "640189") {
      product.setSeries(CarUtil.toCarString("LP9 Sport", "LP4"))
      return
    }

    if (product.sku == "640172") {
      product.setSeries(CarUtil.toCarString("LP9", "LP6 Pro"))
      return
    }

    if (product.sku.equalsAny("448174", "448178", "448174UP", "448178UP")) {
      product.setSeries(CarUtil.toCarString("S2 Sport", "Squadron Sport"))
      return
    }

    if (product.sku.equalsAny("448175", "448179", "448175UP", "448179UP")) {
      product.setSeries(CarUtil.toCarString("S2 Pro", "Squadron Pro"))
      return
    }

    // This name check is case-sensitive, unlike the matching above.
    if (product.name.contains("Squadron SAE/Sport")) {
      product.setSeries(CarUtil.toCarString("Squadron SAE", "Squadron Sport"))
      return
    }

    if (product.name.contains("Squadron SAE/Pro")) {
      product.setSeries(CarUtil.toCarString("Squadron SAE", "Squadron Pro"))
      return
    }

    // Fallback: the first match in comparator order, or an empty series when nothing matched.
    product.setSeries(match.firstOrNull().orEmpty())
  }

  @JvmStatic
  fun main(args: Array<String>) {
    // Brands are tested with case-sensitive contains on the name, so a lower-case "bmw" would not
    // exclude an item.
    val brands = arrayOf(
      "Mercedes",
      "BMW",
      "sPOD",
      "Polaris",
      "Textron",
      "Can-Am",
      "Subaru",
      "Kawasaki",
      "Yamaha",
      "Suzuki",
      "Husqvarna",
      "Motorcycle",
      "BantamX",
      "KTM",
    )
    // The filters run after every link has been collected. renameSpecs runs before matchSeries,
    // which still finds "Description" because the rename table does not include it.
    Util.readLines("baja-uniq")
      .let(collector::collectProducts)
      .filter { it.sku !in exists }
      .filter { !brands.any(it.name::contains) }
      .filter { !it.name.containsAll("Honda", "Talon", ignoreCase = true) }
      .filter { !it.link.containsAny("spod", "motorcycle", "utv", "adventure-bike", "crf250", "crf450") }
      .onEach(::renameSpecs)
      .onEach(::matchSeries)
      .also { writer.writeXlsx("baja-raw", it) }
  }

  /**
   * Downloads one page and returns one Product per variant; all of them share the page's video
   * links, file links and description. A page without the data-bpag-product-data div throws on the
   * !! below.
   */
  private fun product(link: String): Collection<Product> {
    val conn = link.connect()
    // The cache name is the path after the products prefix with "-" and "/" removed, e.g.
    // "s2-sport/" becomes "s2sport".
    Util.setCacheFilename(conn, link
      .remove("https://www.bajadesigns.com/products/")
      .remove("-", "/")
    )

    val doc = conn.getCached()

    // ProductDataType supplies the generic Map type that Gson needs to read the attribute's JSON.
    val data = Gson().fromJson<Map<String, Any?>>(
      doc
        .selectFirst("div[data-bpag-product-data]")!!
        .attr("data-bpag-product-data"),
      ProductDataType().type
    )

    val allImages = data["images"] as Collection<Map<*, *>>
    val products = mutableListOf<Product>()
    val inDescSpecs = linkedMapOf<String, String>()

    doc.select("div[data-video-modal]")
      .forEachIndexed { index, video ->
        inDescSpecs["Адрес видео на YouTube или Vimeo $index"] = "http://youtu.be/${video.attr("data-video-modal").trim('/').substringAfterLast('/')}"
      }

    // Each file is kept as its link text paired with its absolute URL; which variant gets which
    // file is decided inside the loop.
    val inDescFiles = doc.select("div[data-anim] a[target=\"_blank\"][href^='/']")
      .map { Pair(it.text(), it.href("https://www.bajadesigns.com/")) }

    // An empty variant list stops the whole run with exit status 2, not only this link.
    val oneVariant = (data["variants"] as Collection<*>).size == 1
    if ((data["variants"] as Collection<Map<*, *>>).isEmpty()) {
      println("Empty $link")
      exitProcess(2)
    }

    for (variant in data["variants"] as Collection<Map<*, *>>) {

      // The variant image is looked up by url_standard, but the output uses url_zoom. When it is
      // missing, a map holding only url_zoom is put first, so the final map step still finds that
      // key.
      val variantImageUrl = variant["image_url"] as String

      // the variant's own image goes first, added if it is not among the common images
      val images = allImages
        .toMutableList()
        .run { this.indexOfFirst { it["url_standard"] as String == variantImageUrl } to this }
        .let { (index, images) -> if (index == -1) images.also { it.add(0, mapOf("url_zoom" to variantImageUrl)) } else images.apply { add(0, removeAt(index)) } }
        .map { it["url_zoom"] as String }

      // A fresh copy for each variant keeps one variant's entries out of the next.
      val specs = inDescSpecs.toMutableMap()
      val sku = variant["sku"] as String
      val name = data["name"] as String

      // With one variant or one file, every file goes to this variant. Otherwise a file is kept
      // only if its text contains the SKU without "UP"; e.g. 447761UP keeps files mentioning
      // 447761. Numbering restarts at 0 after filtering.
      if (oneVariant || inDescFiles.size == 1) {
        inDescFiles.forEachIndexed { index, pair -> specs["File $index"] = pair.second }
      } else {
        inDescFiles
          .filter { it.first.contains(sku.remove("UP")) }
          .forEachIndexed { index, pair -> specs["File $index"] = pair.second }
      }

      (variant["option_values"] as Collection<Map<*, *>>)
        .forEach { specs[it["option_display_name"] as String] = it["label"] as String }

      // Rows of the table shown for this SKU give a key from the first cell and a value from the
      // second; they override option values with the same key.
      doc.select("div[data-show-on-sku=\"$sku\"] tbody tr")
        .forEach { specs[it.child(0).text()] = it.child(1).text() }

      // With no upsell cards, joinToString yields an empty string.
      specs["Recommended"] = doc
        .select("div[data-js=\"upsell-card\"] > div > div > a")
        .joinToString(",", transform = LinkSku)

      // The HTML is wrapped in body so that the select below and body().html() act on it. Links
      // become plain spans, and every element loses its class.
      val description = "<body>${data["description"]}</body>".parseHtml()
      description.select("body *")
        .forEach {
          if (it.tagName() == "a") {
            it.removeAttr("href")
            it.removeAttr("target")
            it.tagName("span")
          }
          it.removeAttr("class")
        }


      // Notes keep this order: Application, the name's note, description notes, then the listed
      // specs.
      val notes = mutableListOf<String>()

      if (specs.containsKey("Application")) {
        notes.add("Application: ${specs.remove("Application")!!}")
      }

      if (name.contains("note", true)) {
        // E.g. "Bracket, Note: fits X" gives ": fits X" after "Note", which trimming turns into
        // "fits X".
        notes.add(name.substringAfter("note", true).trim(' ', ':'))
      }

      // Since text() includes descendants, a note in a nested element also appears in the text of
      // each enclosing element.
      description.select("body *")
        .map { it.text() }
        .filter { it.contains("NOTE", true) }
        .forEach { notes.add(it.remove("note:", "note", ignoreCase = true).trim()) }

      // distinctBy keeps only the first pair for each key returned by SpecValue.
      sequenceOf(
        "Mount",
        "Harness",
        "License Plate Mount",
        "License Plate Type",
        "Mounting Hardware Description",
        "Overvoltage Protection",
        "Switch Included",
        "Switch Type",
        "Terminal Connector",
        "Terminal Type",
        "Wiring Type",
        "Street Legal",
      )
        .filter(InSpecs(specs))
        .map(TakeSpec(specs))
        .distinctBy(SpecValue)
        .forEach { notes += "${it.first}: ${it.second}" }

      // Numbering follows filtering: the first note goes to "Примечание", later ones to
      // "Примечание1", "Примечание2" and so on.
      notes.filterNotBlank()
        .forEachIndexed { index, s -> specs["Примечание" + (if (index == 0) "" else index.toString())] = s }

      if (doc.exists("div.prop65-warning")) {
        specs["California Residents:"] = "Prop65 warning"
      }

      if (name.contains("Flush Mount", true)) {
        specs["Тип монтажа"] = "Скрытый монтаж"
      }

      // E.g. "6 Inch" becomes 6".
      if ("Size" in specs) {
        specs["Size"] = specs["Size"]!!
          .replace(" Inch", "\"")
      }

      if ("Standards/Compliance (SAE)" in specs) {
        specs["Standards/Compliance (SAE)"] = specs["Standards/Compliance (SAE)"]!!
          .remove("SAE Standard ")
      }

      // E.g. a Durability entry "IK08" becomes "Durability: IK08". Both keys are removed from
      // specs, and the joined text is stored only when something remains.
      arrayOf("Standards/Compliance (Durability)", "Standards/Compliance (Impact Resistance)")
        .filter(specs::contains)
        .map { "${it.substringAfter('(').substringBefore(')')}: ${specs.remove(it)!!}" }
        .filterNotBlank()
        .takeIf(Collection<*>::isNotEmpty)
        ?.run { specs["Стандарты защиты"] = joinToString(", ") }

      // The match is case-sensitive, so "rear" in lower case sets nothing.
      if ("Rear" in name) {
        specs["Сторона установки"] = "Зад"
      }

      // E.g. length 5.5, height 3.2 and depth 2.0 give 5.5" L x 3.2" H x 2.0" D. A blank Size
      // becomes "6.0 x 3.0"", because round returns a Float and rounds halves to even. toFloat
      // throws on any non-numeric value.
      if ("Length (in.)" in specs && "Height (in.)" in specs) {
        val height = specs["Height (in.)"]!!.toFloat()
        val length = specs["Length (in.)"]!!.toFloat()
        if ("Depth (in.)" in specs) {
          val depth = specs["Depth (in.)"]!!.toFloat()
          specs["Точный размер"] = "${length}\" L x ${height}\" H x ${depth}\" D"
          if ((specs["Size"] ?: "").isBlank()) {
            specs["Size"] = "${round(length)} x ${round(height)}\""
          }
        } else {
          specs["Точный размер"] = "${length}\" L x ${height}\" H"
        }
      }

      // Appending ?sku= gives each variant its own link.
      val item = Product(name, "", "", description.body().html(), variant["price"].toString(), "", sku, "", false, specs, "$link?sku=$sku")
      item.setCarImages(images)
      products += item
    }

    return products
  }

  /**
   * Fetches catalog pages 1 to 36 concurrently through CatalogPageLinks, merges their links
   * without duplicates and writes them to "baja"; main reads "baja-uniq" instead.
   */
  fun collectLinks() {
    (1..36)
      .mapAsync(transform = CatalogPageLinks)
      .flatten()
      .distinct()
      .let { it.writeFile("baja") }
  }
}
