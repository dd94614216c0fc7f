/*
 * Scrapes AlphaRex lighting product pages into a spreadsheet, with Russian-labelled specs and
 * vehicle fitment expanded year by year. main gets product links from collectLinks, which crawls
 * once and then reuses alpharex.txt, and parses each page with collectProduct. It then rewrites
 * each product's "auto" spec into year||make||model entries through addAutos and builds titles and
 * a storefront link from the result. collectProduct must leave "auto" as "YY-YY Make Model" pieces
 * joined by "/", because that is the only shape addAutos can parse. Writer saves the finished list
 * to alpharex-all.xlsx.
 */
package auto.alpharexusa

import java.io.File
import util.CarUtil.getNameCar
import util.CarUtil.getNameYear
import util.CarUtil.toUrl
import util.CarUtil.transformCars
import util.Util.connect
import util.Util.exists
import util.Util.filterNotBlank
import util.Util.getCached
import util.Util.href
import util.Util.print
import util.Util.readLines
import util.Util.remove
import util.Util.textFirst
import util.Util.writeFile
import util.parser.Product
import util.parser.Writer

object AlpharexusaCom {

    @JvmStatic
    fun main(args: Array<String>) {
        readLines("exists.txt")
        val links = collectLinks()
        val products = links.map { collectProduct(it) }
        for (product in products) {
            print("Current ${product.link}")
            val series = ""
            val autos = mutableSetOf<String>()
            // A piece without a leading "YY-YY" range makes toInt throw inside addAutos; catching
            // each piece on its own prints the bad piece and keeps the rest of the fitment.
            product.specs["auto"]!!.split("/").forEach {
                try {
                    addAutos(autos, it)
                } catch (e: Exception) {
                    print(it)
                }
            }
            // The braces wrap the list from transformCars, which replaces the raw slash-separated
            // fitment text that collectProduct stored.
            product.specs["auto"] = "{${transformCars(autos).joinToString(",")}}"
            // Only names containing "Tail Lights" are treated as rear. Every other product, fog
            // lights and converters included, gets the front side and the "Headlights" label.
            val light: String = when {
                "Tail Lights" in product.name -> {
                    product.specs["Сторона установки"] = "Зад"
                    when {
                        "LED" in product.name -> "LED Tail Lights"
                        else -> "Tail Lights"
                    }
                }
                else -> {
                    product.specs["Сторона установки"] = "Перед"
                    "Headlights"
                }
            }
            // The car label is built from the same set of year||make||model entries that was just
            // written into "auto".
            val car = "${getNameCar(autos)} ${getNameYear(autos)}"
            product.specs["Ссылка на витрину"] =
                toUrl("AlphaRex ${product.sku} ${series}-Series ${light} $car")
            product.specs["Наименование"] = "Конвертер для " + when {
                "Tail" in product.name -> "задних фонарей"
                else -> "передних фар"
            } + " " + car + " AlphaRex ${product.sku}"
            product.specs["Наименование товара (en_US)"] =
                "AlphaRex ${product.sku} ${if ("Tail" in product.name) "Tail Lights" else "Headlights"} Converters $car"
        }
        print(products[0].specs)
        Writer().forCars().writeXlsx(products, "alpharex-all.xlsx")
    }

    /**
     * alpharex.txt works as a cache: once it exists, no category page is fetched again.
     */
    private fun collectLinks(): Collection<String> {
        val file = File("alpharex.txt")
        // On this path exists.txt is not read, so cached links are returned without skipping known
        // SKUs.
        if (file.exists())
            return file.readLines()
        val exists = readLines("exists.txt")
        listOf(
            "https://alpharexusa.com/product-category/performance-lighting/nova-series-led-headlights/",
            "https://alpharexusa.com/product-category/performance-lighting/luxx-series-headlights/",
            "https://alpharexusa.com/product-category/performance-lighting/pro-series-headlights/",
            "https://alpharexusa.com/product-category/performance-lighting/luxx-series-led-tail-lights/",
            "https://alpharexusa.com/product-category/performance-lighting/pro-series-led-tail-lights/",
            "https://alpharexusa.com/product-category/performance-lighting/doubletap-dual-color-led-fog-lights/",
            "https://alpharexusa.com/product-category/arex-accessories/plugs-converters/"
        ).flatMap { url ->
            val links = arrayListOf<String>()
            var page = 1
            while (true) {
                // Builds page URLs such as ".../nova-series-led-headlights/page/2/". With
                // ignoreHttpErrors, a page past the end still yields a document instead of
                // throwing, and the checks below then end the loop.
                val all = "${url}page/$page/".connect().ignoreHttpErrors(true).getCached()
                for (element in all.select("div.product-information")) {
                    // The SKU is the card text after "SKU: ". Cards whose SKU is listed in
                    // exists.txt are left out.
                    if (element.textFirst(":root div.product__cardloop-6dc").substringAfter("SKU: ") !in exists)
                        links.add(element.selectFirst(":root a")!!.href())
                }
                // Stops when a page has no product cards or no pagination links, or when the
                // second-to-last pagination link shows the current page number. For example, on
                // page 3 with links "1 2 3 →", dropLast(1).last() is "3", so the loop ends. The
                // Int.MAX_VALUE test keeps page++ from overflowing.
                if (!(all.exists("div.product-information") && all.exists("ul.page-numbers > li > a"))
                    || (all.select("ul.page-numbers > li > a").dropLast(1).last().text() == page.toString()
                            || page == Int.MAX_VALUE)
                ) {
                    break
                }
                page++
            }
            links
        }.distinct().writeFile("alpharex.txt")
        // Reading the file back makes the first run return the same distinct list that later runs
        // will read.
        return file.readLines()
    }

    private fun collectProduct(link: String): Product {
        print(link)
        val all = link.getCached().also { print(link) }
        val specs = mutableMapOf<String, String>()

        //Parse name, price
        val name = all.textFirst("h1.product_title")
        val price =
            (all.selectFirst("""meta[property="product:price:amount"]""")?.attr("content")?.toDouble()
                ?: all.html().substringAfter("display_price&quot;:").substringBefore(',').toDouble())

        //Parse colors
        val priceRows = all.select("div.wd-before-add-to-cart div.elementor-container").filter {
            // Only two-column rows become label/value pairs, and only "Light Color" is copied from
            // them.
            it.childrenSize() == 2
        }.associate { it.child(0).text() to it.child(1).text() }
        priceRows["Light Color"]?.let { specs["Light Color"] = it }

        //Parse specs
        specs += all.select("div#tab-wd_additional_tab div.elementor-container div.elementor-container")
            .map { it.child(0).text() to it.child(1).text() }
            .map { (k, v) ->
                val key = when (k) {
                    "Fitment" -> "Примечание"
                    "Feature Color" -> "Цвет света"
                    else -> k
                }
                // Values are translated only on an exact match. Any other text passes through
                // unchanged.
                val value = when (v) {
                    "Polycarbonate (PC)" -> "Поликарбонат"
                    "DRL (White) Signal (Amber)" -> "{Белый,Янтарный}"
                    "Polypropylene (PP)" -> "Полипропилен"
                    "Red" -> "Красный"
                    "Smoke Lens" -> "Тонированная"
                    "Clear Lens" -> "Прозрачная"
                    else -> v
                }
                key to value
            }
        specs["Код бренда"] = "ALP"
        specs["Количество"] = "2PC Set"
        // remove strips the " +$0.00)" suffix from the selected option's text.
        specs["Note nn"] = all.textFirst("div.ts-product-attribute > div.selected", "").remove(" +$0.00)")
        // Fitment comes from any two-column row labelled "Fitment". Without one, "auto" becomes an
        // empty string.
        val cars = all.select("div.elementor-widget-wrap section div.elementor-container")
            .filter {
                it.childrenSize() == 2
            }.associate {
                it.child(0).text() to it.child(1).text()
            }["Fitment"]?.trim() ?: ""
        specs["auto"] = cars
        specs["Sub model"] = ""
        // Note 1 to Note 5 are preset empty so that every product has the same keys. The fitment
        // cases below overwrite some of them.
        1.until(6).forEach {
            specs["Note $it"] = ""
        }
        // Known multi-vehicle fitment texts are swapped for a normalized slash list, and their
        // conditions in parentheses move into notes. Any other text goes straight to the
        // replacements, which split combined model names such as "F250/F350" into full "Make
        // Model" pieces before the split on "/".
        specs["auto"] = when {
            specs["auto"]!!.contains("15-17 Ford F150 (Not compatible with factory LED tail lights) 18-20 Ford F150") -> {
                specs["Note 1"] = "15-17 Ford F150 (Not compatible with factory LED tail lights)"
                specs["Note 2"] =
                    "18-20 Ford F150 (Require converter for installation, please select from the option box above if you need the converter)"
                specs["Note 3"] = "Does not fit models with blind spot sensor"
                "15-20 Ford F-150"
            }
            specs["auto"]!!.contains("17-19 Ford F250 without blind spot sensor 17-19 Ford F350 without blind spot sensor 17-19 Ford F450 without blind spot sensor 17-19 Ford F550 without blind spot sensor") -> {
                specs["Note 1"] = "Without blind spot sensor"
                "17-19 Ford F-250/17-19 Ford F-350/17-19 Ford F-450/17-19 Ford F-550"
            }
            specs["auto"]!!.contains("09-18 Ram 1500 (Need converter for stock projector headlights) 10-18 Ram 2500 (Need converter for stock projector headlights) 10-18 Ram 3500 (Need converter for stock projector headlights) * Compatible with both dual beam and quad beam models headlights, Ram with stock projector headlights require converter to install") -> {
                specs["Note 1"] = "Need converter for stock projector headlights"
                specs["Note 2"] =
                    "Compatible with both dual beam and quad beam models headlights, Ram with stock projector headlights require converter to install"
                "9-18 Ram 1500/10-18 Ram 2500/10-18 Ram 3500"
            }
            specs["auto"]!!.contains("(Compatible with Styleside truc bed models only, not compatible with Flareside truc bed models)") -> {
                specs["Note 1"] =
                    "Compatible with Styleside truc bed models only, not compatible with Flareside truc bed models"
                "9-14 Ford F-150"
            }
            specs["auto"]!!.contains("07-13 GMC Sierra 1500 (Fits new body style only, does not fit classic body style) 07-14 GMC Sierra 2500HD (Fits new body style only, does not fit classic body style) 07-14 GMC Sierra 3500HD (Fits new body style only, does not fit classic body style)") -> {
                specs["Note 1"] = "Fits new body style only, does not fit classic body style"
                "7-13 GMC Sierra 1500/7-14 GMC Sierra 2500/7-14 GMC Sierra 3500"
            }
            else -> specs["auto"]
        }!!
            .replace("08-10 Ford F250/F350/F450/F550 Super Duty", "8-10 Ford F-250/8-10 Ford F-350/8-10 Ford F-450/8-10 Ford F-550")
            .replace("3500 Excluding Dodge Ram Van models.", "2-5 Ram 1500/3-5 Ram 2500/3-5 Ram 3500")
            .replace("07-14 Chevy Tahoe 07-14 Chevy Suburban 07-13 Chevy Avalanche", "7-14 Chevrolet Tahoe/7-14 Chevrolet Suburban/7-13 Chevrolet Avalanche")
            .replace("06-08 Dodge Ram 1500 06-09 Dodge Ram 2500 06-09 Dodge Ram 3500", "6-8 Ram 1500/6-9 Ram 2500/6-9 Ram 3500")
            .replace("02-05 Dodge Ram 1500 03-05 Dodge Ram 2500", "2-5 Ram 1500/3-5 Ram 2500/3-5 Ram 3500")
            .remove("Super Duty")
            .split("/")
            .joinToString("/", transform = SilveradoAs1500)
        // i takes the values 150, 250, 350, 450, 550 and 650, so "F250" becomes "F-250". Text that
        // already reads "F-250" does not contain "F250" and is left alone.
        for (i in 150 until 701 step 100) {
            specs["auto"] = specs["auto"]!!.replace("F$i", "F-$i")
        }

        //Parse images
        val images = mutableSetOf<String>()
        // Gallery links come first in the image set. Description images are appended, and the set
        // drops duplicate URLs.
        images += all.select("figure.woocommerce-product-gallery__image > a").href()
        val desc = all.select("div#tab-description")
        // Each image's data-src is collected, and the img element is then removed so the
        // description keeps no images.
        desc.select(":root img").forEach {
            images += it.attr("data-src")
            it.remove()
        }
        // Twenty-five image slots are preset empty and then overwritten by keys numbered from 1.
        // More than 25 images add further keys.
        specs += (1..25).map {
            "Изображения товаров $it" to ""
        }
        specs += images.filterNotBlank().mapIndexed { index, it ->
            "Изображения товаров ${index + 1}" to it
        }
        // Clears every attribute and renames anchors to spans, so the description HTML keeps its
        // text and structure without links or styling.
        desc.select(":root *").forEach { it.clearAttributes(); if (it.tagName() == "a") { it.tagName("span") } }
        val description = desc.html()
        // specs["SKU"]!! throws unless the specs table had an "SKU" row. Specs are passed sorted
        // by SpecKeyComparator.
        return Product(
            name,
            all.select("nav.woocommerce-breadcrumb a").last()!!.text(),
            "",
            description,
            price.toString(),
            "",
            specs["SKU"]!!,
            "",
            false,
            specs.toSortedMap(SpecKeyComparator),
            link
        )
    }

    /**
     * Expands one piece into an entry per year. For example, "15-20 Ford F-150" gives 2015 through
     * 2020 as "2015||Ford||F-150", and so on. The make is the second word, and the model is
     * everything after the second space, so multi-word models stay whole.
     */
    private fun addAutos(autos: MutableSet<String>, car: String) {
        for (year in with(car) { substringBefore('-').toInt() + 2000.. substringAfter('-').substringBefore(' ').toInt() + 2000 }) {
            autos.add(listOf(
                year,
                car.substringAfter(' ').substringBefore(' '),
                car.substringAfter(' ').substringAfter(' ')
            ).joinToString("||"))
        }
    }
}
