/*
 * Scrapes a vendor's parts catalogue and writes its new products to a spreadsheet. main asks
 * links() for every product URL; links() walks a fixed list of collection and landing pages
 * through the cached page fetch. Each URL is then turned into a Product by product(), which reads
 * the title, SKU, specs, fitment table, HTML description and zoom images from the page. Products
 * whose SKU is in the exists list are dropped. The rest get a Type and an optional Series spec
 * from their names, are sorted by Type and are handed to the car writer.
 */
package auto.dv8offroad

import util.CarUtil.getDescriptionEN
import util.CarUtil.setCarImages
import util.CarUtil.setDescriptionEN
import util.Util
import util.Util.exists
import util.Util.getCached
import util.Util.href
import util.Util.htmlFirst
import util.Util.src
import util.Util.substringAfter
import util.Util.textFirst
import util.parser.Product
import util.parser.Writer

/**
 * Holds no state besides the exists list; main is the entry point and calls links(), then
 * product() for each link, then the writer.
 */
object DV8Offroad {

    /**
     * SKUs read once through Util.readLines under the name exists when the object is first used;
     * main uses them only for a membership test, so changes to that source during a run are not
     * seen.
     */
    private val exists = Util.readLines("exists")

    @JvmStatic
    fun main(args: Array<String>) {
        // Every product page is fetched and parsed before any filtering, so a SKU already in
        // exists still costs one page load.
        val links = links()
        // The SKU filter runs on finished Products, and the result is copied into a mutable list
        // because it is sorted in place further down.
        val products = links.map(::product)
            .filter { it.sku !in exists }
            .toMutableList()

        // Created up front but used only by the final writeXlsx call.
        val writer = Writer.forCars()

        // Type labels are matched in this order as case-sensitive substrings of the product name,
        // and the first hit wins. Longer labels must stay above shorter ones they contain: "Grille
        // Lights" and "Grille Insert" sit above "Grille", so "Front Grille Insert" gets "Grille
        // Insert" rather than "Grille". trimMargin strips each line up to its "|", leaves the
        // unprefixed first line as written and drops the blank last line.
        val types = """License Relocation Bracket
            |Bumper
            |Bed Rack
            |Skid Plate
            |A-Pillar
            |Headlight
            |Tail Lights
            |Pod Light
            |Sill Plate
            |Grille Lights
            |Grille Insert
            |Grille
            |Half Door
        """.trimMargin()
            .lines()

        // Types are assigned only to products that passed the SKU filter; a name matching no label
        // gets no Type key at all.
        products.forEach { pr ->
            var type = types.firstOrNull { it in pr.name }
            // A bed rack whose English description contains "Overland" (case-sensitive) is
            // relabelled "Overland Rack". The description is the one product() stored through
            // setDescriptionEN, so this check depends on that call having run.
            if (type == "Bed Rack" && "Overland" in pr.getDescriptionEN()) {
                type = "Overland Rack"
            }
            // Only a non-null label is written, which leaves unmatched products without a Type for
            // the sort below.
            type?.let { pr.specs.put("Type", it) }
            if ("Series" in pr.name) {
                // The check above looks for "Series", but the cut uses " Series" with a leading
                // space, and substringBefore returns the whole name when that exact text is
                // absent. The remainder is then cut after the "|" marker.
                val series = pr.name.substringBefore(" Series").substringAfter("|")
                pr.specs.put("Series", series)
            }
        }

        // Sorts in place by Type. Products without a Type (null) come first, and sortBy keeps
        // products with equal Types in their earlier order.
        products.sortBy { it.specs["Type"] }

        // The only output of the run: the sorted list goes to the writer under the name "dv8".
        writer.writeXlsx("dv8", products)
    }

    /**
     * Returns product URLs from all listing pages, with duplicates removed and in the order each
     * was first met.
     */
    private fun links(): Collection<String> {
        // Pages to crawl. Several URLs appear more than once; their repeated product links are
        // merged by distinct() below. Landing pages and the blog page add links only if they carry
        // the same product title tiles.
        val pages = listOf(
            "https://dv8offroad.com/collections/jeep-jt-front-bumpers",
            "https://dv8offroad.com/collections/jeep-jt-rear-bumpers",
            "https://dv8offroad.com/collections/jeep-jt-interior-accessories",
            "https://dv8offroad.com/collections/jeep-jt-accessories",
            "https://dv8offroad.com/collections/jeep-jt-inner-fenders",
            "https://dv8offroad.com/collections/jeep-jt-fenders",
            "https://dv8offroad.com/collections/jeep-jt-skid-plates",
            "https://dv8offroad.com/collections/jeep-jt-sliders-steps",
            "https://dv8offroad.com/collections/jeep-jt-racks",
            "https://dv8offroad.com/collections/jeep-jt-light-brackets",
            "https://dv8offroad.com/collections/jeep-gladiator-oem-replacement-lights",
            "https://dv8offroad.com/collections/jeep-jt-rock-doors",
            "https://dv8offroad.com/collections/jeep-jt-hoods",
            "https://dv8offroad.com/collections/jeep-gladiator-jt-suspension",
            "https://dv8offroad.com/collections/jeep-gladiator-jt-grilles",
            "https://dv8offroad.com/collections/jeep-jt-gladiator-tire-carriers",
            "https://dv8offroad.com/pages/jeep-wrangler-jl-off-road-parts",
            "https://dv8offroad.com/collections/jl-front-bumpers",
            "https://dv8offroad.com/collections/jeep-jl-rear-bumpers",
            "https://dv8offroad.com/collections/jeep-jl-interior-molle-panels-and-accessories",
            "https://dv8offroad.com/collections/jeep-jl-accessories",
            "https://dv8offroad.com/collections/jeep-jl-inner-fenders",
            "https://dv8offroad.com/collections/2018-jl-fenders",
            "https://dv8offroad.com/collections/jeep-jl-skid-plates",
            "https://dv8offroad.com/collections/jeep-jl-sliders-steps",
            "https://dv8offroad.com/collections/jeep-wrangler-jl-roof-racks",
            "https://dv8offroad.com/collections/jeep-jl-light-brackets",
            "https://dv8offroad.com/collections/jeep-wrangler-jl-oem-replacement-led-lights",
            "https://dv8offroad.com/collections/jeep-jl-hard-tops",
            "https://dv8offroad.com/collections/jl-rock-doors",
            "https://dv8offroad.com/collections/jeep-jl-hoods",
            "https://dv8offroad.com/collections/jeep-wrangler-jl-suspension",
            "https://dv8offroad.com/collections/jeep-jl-grilles",
            "https://dv8offroad.com/collections/jeep-jl-spare-tire-delete",
            "https://dv8offroad.com/collections/jeep-jl-tire-carriers",
            "https://dv8offroad.com/pages/jeep-wrangler-jk-off-road-parts",
            "https://dv8offroad.com/collections/jeep-jk-front-bumpers",
            "https://dv8offroad.com/collections/jeep-jk-rear-bumpers",
            "https://dv8offroad.com/collections/tire-carriers",
            "https://dv8offroad.com/collections/jeep-jk-hard-tops",
            "https://dv8offroad.com/collections/jeep-jk-fenders",
            "https://dv8offroad.com/collections/jeep-jk-dv8-inner-fenders",
            "https://dv8offroad.com/collections/jeep-jk-exterior",
            "https://dv8offroad.com/collections/jeep-wrangler-jk-doors",
            "https://dv8offroad.com/collections/jeep-jk-hoods",
            "https://dv8offroad.com/collections/jeep-wrangler-jk-roof-racks",
            "https://dv8offroad.com/collections/jeep-jk-rock-sliders",
            "https://dv8offroad.com/collections/jeep-jk-suspension",
            "https://dv8offroad.com/collections/jeep-jk-grilles",
            "https://dv8offroad.com/collections/jeep-wrangler-jk-oem-replacement-led-lights",
            "https://dv8offroad.com/collections/jeep-jk-light-bar-brackets",
            "https://dv8offroad.com/collections/jk-accessories",
            "https://dv8offroad.com/collections/tj-accessories-1",
            "https://dv8offroad.com/collections/tj-accessories-1",
            "https://dv8offroad.com/collections/wrangler-tj-hard-tops",
            "https://dv8offroad.com/collections/yj-accessories",
            "https://dv8offroad.com/collections/yj-accessories",
            "https://dv8offroad.com/pages/ford-bronco-bumpers-and-accessories",
            "https://dv8offroad.com/collections/bronco-front-bumpers",
            "https://dv8offroad.com/collections/bronco-rear-bumpers",
            "https://dv8offroad.com/collections/bronco-skid-plates",
            "https://dv8offroad.com/collections/ford-bronco-rock-sliders",
            "https://dv8offroad.com/collections/ford-bronco-light-brackets",
            "https://dv8offroad.com/collections/6th-gen-bronco-inner-fenders",
            "https://dv8offroad.com/collections/bronco-aftermarket-fenders-and-deletes",
            "https://dv8offroad.com/collections/ford-bronco-accessories",
            "https://dv8offroad.com/collections/bronco-molle-panels-accessories",
            "https://dv8offroad.com/collections/ford-bronco-roof-racks",
            "https://dv8offroad.com/pages/bronco-raptor-bumpers-accessories",
            "https://dv8offroad.com/collections/ford-bronco-raptor-front-bumpers",
            "https://dv8offroad.com/collections/ford-bronco-raptor-rear-bumpers",
            "https://dv8offroad.com/collections/bronco-raptor-side-steps-rock-sliders",
            "https://dv8offroad.com/collections/bronco-raptor-light-brackets",
            "https://dv8offroad.com/collections/bronco-raptor-interior-molle-panels-accessories",
            "https://dv8offroad.com/collections/bronco-raptor-exterior-accessories",
            "https://dv8offroad.com/collections/bronco-raptor-roof-racks",
            "https://dv8offroad.com/collections/2021-ford-f-150-off-road-front-bumpers",
            "https://dv8offroad.com/collections/2021-ford-f-150-off-road-front-bumpers",
            "https://dv8offroad.com/collections/2021-2023-ford-f-150-rear-bumpers",
            "https://dv8offroad.com/collections/ford-f-150-aftermarket-parts",
            "https://dv8offroad.com/collections/ford-f-150-aftermarket-parts",
            "https://dv8offroad.com/collections/ford-f-250-f-350-aftermarket-parts",
            "https://dv8offroad.com/collections/ford-f-250-f-350-aftermarket-parts",
            "https://dv8offroad.com/pages/ranger-raptor-bumpers-and-aftermarket-parts",
            "https://dv8offroad.com/collections/ranger-raptor-front-bumpers",
            "https://dv8offroad.com/collections/ranger-raptor-rear-bumpers",
            "https://dv8offroad.com/collections/chevy-silverado-1500-bumpers",
            "https://dv8offroad.com/collections/chevy-silverado-2500-3500-front-bumpers",
            "https://dv8offroad.com/collections/chevy-colorado-rear-bumpers",
            "https://dv8offroad.com/collections/gmc-canyon-aftermarket-parts",
            "https://dv8offroad.com/pages/5th-gen-4runner-overland-molle-panels-accessories",
            "https://dv8offroad.com/collections/5th-gen-4runner-exterior-accessories",
            "https://dv8offroad.com/collections/5th-gen-4runner-interior-molle-panels-accessories",
            "https://dv8offroad.com/pages/2022-toyota-tundra-bumpers-accessories",
            "https://dv8offroad.com/collections/2022-toyota-tundra-front-bumpers",
            "https://dv8offroad.com/collections/2022-toyota-tundra-rear-bumpers",
            "https://dv8offroad.com/collections/2022-toyota-tundra-racks",
            "https://dv8offroad.com/collections/3rd-gen-toyota-tundra-skid-plates",
            "https://dv8offroad.com/collections/3rd-gen-tundra-interior-molle-panels-accessories",
            "https://dv8offroad.com/pages/2016-22-toyota-tacoma-bumpers-accessories",
            "https://dv8offroad.com/collections/2016-22-tacoma-front-bumpers",
            "https://dv8offroad.com/collections/2016-22-tacoma-rear-bumpers",
            "https://dv8offroad.com/collections/2016-22-toyota-tacoma-skid-plates",
            "https://dv8offroad.com/collections/2016-22-tacoma-racks",
            "https://dv8offroad.com/collections/3rd-gen-tacoma-molle-panels-accessories",
            "https://dv8offroad.com/pages/2024-tacoma-bumpers-accessories",
            "https://dv8offroad.com/collections/2023-toyota-tacoma-front-bumpers",
            "https://dv8offroad.com/collections/2023-toyota-tacoma-rear-bumpers",
            "https://dv8offroad.com/collections/2023-tacoma-skid-plates",
            "https://dv8offroad.com/collections/2023-tacoma-racks",
            "https://dv8offroad.com/collections/2023-tacoma-rock-sliders",
            "https://dv8offroad.com/pages/2014-21-tundra-bumpers-accessories",
            "https://dv8offroad.com/collections/2014-21-toyota-tundra-tire-carriers",
            "https://dv8offroad.com/collections/2014-2021-2nd-gen-toyota-tundra-chase-racks",
            "https://dv8offroad.com/pages/2005-15-toyota-tacoma-bumpers-accessories",
            "https://dv8offroad.com/collections/2005-2015-tacoma-front-bumpers",
            "https://dv8offroad.com/collections/2005-15-tacoma-bed-racks",
            "https://dv8offroad.com/pages/2007-13-tundra-bumpers-accessories",
            "https://dv8offroad.com/collections/2007-13-toyota-tundra-front-bumpers",
            "https://dv8offroad.com/collections/2007-13-toyota-tundra-rear-bumpers",
            "https://dv8offroad.com/collections/2007-13-toyota-tundra-tire-carriers",
            "https://dv8offroad.com/collections/2nd-gen-toyota-tundra-chase-racks",
            "https://dv8offroad.com/pages/lexus-gx-460-bumpers-sliders",
            "https://dv8offroad.com/collections/lexus-gx-460-off-road-front-bumpers",
            "https://dv8offroad.com/collections/lexus-gx-460-rock-sliders",
            "https://dv8offroad.com/collections/lexus-gx-460-interior-molle-panels",
            "https://dv8offroad.com/pages/lexus-gx-470-off-road-bumpers",
            "https://dv8offroad.com/collections/lexus-gx-470-overland-front-bumpers",
            "https://dv8offroad.com/collections/lexus-gx-470-interior-molle-panels-accessories",
            "https://dv8offroad.com/collections/ram-1500-aftermarket-parts",
            "https://dv8offroad.com/collections/ram-2500-3500-aftermarket-parts",
            "https://dv8offroad.com/collections/oem-replacement-lights",
            "https://dv8offroad.com/collections/light-brackets",
            "https://dv8offroad.com/collections/aftermarket-jeep-bronco-truck-wheels",
            "https://dv8offroad.com/collections/vehicle-recovery-accessories",
            "https://dv8offroad.com/collections/winches",
            "https://dv8offroad.com/collections/apparel",
            "https://dv8offroad.com/collections/winter-sale",
            "https://dv8offroad.com/blogs/news",
            "https://dv8offroad.com/pages/jeep-bumpers-and-off-road-parts",
            "https://dv8offroad.com/pages/jeep-gladiator-accessories-off-road-parts",
            "https://dv8offroad.com/collections/jeep-jt-front-bumpers",
            "https://dv8offroad.com/collections/jeep-jt-rear-bumpers",
            "https://dv8offroad.com/collections/jeep-jt-interior-accessories",
            "https://dv8offroad.com/collections/jeep-jt-accessories",
            "https://dv8offroad.com/collections/jeep-jt-inner-fenders",
            "https://dv8offroad.com/collections/jeep-jt-fenders",
            "https://dv8offroad.com/collections/jeep-jt-skid-plates",
            "https://dv8offroad.com/collections/jeep-jt-sliders-steps",
            "https://dv8offroad.com/collections/jeep-jt-racks",
            "https://dv8offroad.com/collections/jeep-jt-light-brackets",
            "https://dv8offroad.com/collections/jeep-gladiator-oem-replacement-lights",
            "https://dv8offroad.com/collections/jeep-jt-rock-doors",
            "https://dv8offroad.com/collections/jeep-jt-hoods",
            "https://dv8offroad.com/collections/jeep-gladiator-jt-suspension",
            "https://dv8offroad.com/collections/jeep-gladiator-jt-grilles",
            "https://dv8offroad.com/collections/jeep-jt-gladiator-tire-carriers",
            "https://dv8offroad.com/pages/jeep-wrangler-jl-off-road-parts",
            "https://dv8offroad.com/collections/jl-front-bumpers",
            "https://dv8offroad.com/collections/jeep-jl-rear-bumpers",
            "https://dv8offroad.com/collections/jeep-jl-interior-molle-panels-and-accessories",
            "https://dv8offroad.com/collections/jeep-jl-accessories",
            "https://dv8offroad.com/collections/jeep-jl-inner-fenders",
            "https://dv8offroad.com/collections/2018-jl-fenders",
            "https://dv8offroad.com/collections/jeep-jl-skid-plates",
            "https://dv8offroad.com/collections/jeep-jl-sliders-steps",
            "https://dv8offroad.com/collections/jeep-wrangler-jl-roof-racks",
            "https://dv8offroad.com/collections/jeep-jl-light-brackets",
            "https://dv8offroad.com/collections/jeep-wrangler-jl-oem-replacement-led-lights",
            "https://dv8offroad.com/collections/jeep-jl-hard-tops",
            "https://dv8offroad.com/collections/jl-rock-doors",
            "https://dv8offroad.com/collections/jeep-jl-hoods",
            "https://dv8offroad.com/collections/jeep-wrangler-jl-suspension",
            "https://dv8offroad.com/collections/jeep-jl-grilles",
            "https://dv8offroad.com/collections/jeep-jl-spare-tire-delete",
            "https://dv8offroad.com/collections/jeep-jl-tire-carriers",
            "https://dv8offroad.com/pages/jeep-wrangler-jk-off-road-parts",
            "https://dv8offroad.com/collections/jeep-jk-front-bumpers",
            "https://dv8offroad.com/collections/jeep-jk-rear-bumpers",
            "https://dv8offroad.com/collections/tire-carriers",
            "https://dv8offroad.com/collections/jeep-jk-hard-tops",
            "https://dv8offroad.com/collections/jeep-jk-fenders",
            "https://dv8offroad.com/collections/jeep-jk-dv8-inner-fenders",
            "https://dv8offroad.com/collections/jeep-jk-exterior",
            "https://dv8offroad.com/collections/jeep-wrangler-jk-doors",
            "https://dv8offroad.com/collections/jeep-jk-hoods",
            "https://dv8offroad.com/collections/jeep-wrangler-jk-roof-racks",
            "https://dv8offroad.com/collections/jeep-jk-rock-sliders",
            "https://dv8offroad.com/collections/jeep-jk-suspension",
            "https://dv8offroad.com/collections/jeep-jk-grilles",
            "https://dv8offroad.com/collections/jeep-wrangler-jk-oem-replacement-led-lights",
            "https://dv8offroad.com/collections/jeep-jk-light-bar-brackets",
            "https://dv8offroad.com/collections/jk-accessories",
            "https://dv8offroad.com/collections/tj-accessories-1",
            "https://dv8offroad.com/collections/tj-accessories-1",
            "https://dv8offroad.com/collections/wrangler-tj-hard-tops",
            "https://dv8offroad.com/collections/yj-accessories",
            "https://dv8offroad.com/collections/yj-accessories",
            "https://dv8offroad.com/pages/ford-bumpers-accessories",
            "https://dv8offroad.com/pages/ford-bronco-bumpers-and-accessories",
            "https://dv8offroad.com/collections/bronco-front-bumpers",
            "https://dv8offroad.com/collections/bronco-rear-bumpers",
            "https://dv8offroad.com/collections/bronco-skid-plates",
            "https://dv8offroad.com/collections/ford-bronco-rock-sliders",
            "https://dv8offroad.com/collections/ford-bronco-light-brackets",
            "https://dv8offroad.com/collections/6th-gen-bronco-inner-fenders",
            "https://dv8offroad.com/collections/bronco-aftermarket-fenders-and-deletes",
            "https://dv8offroad.com/collections/ford-bronco-accessories",
            "https://dv8offroad.com/collections/bronco-molle-panels-accessories",
            "https://dv8offroad.com/collections/ford-bronco-roof-racks",
            "https://dv8offroad.com/pages/bronco-raptor-bumpers-accessories",
            "https://dv8offroad.com/collections/ford-bronco-raptor-front-bumpers",
            "https://dv8offroad.com/collections/ford-bronco-raptor-rear-bumpers",
            "https://dv8offroad.com/collections/bronco-raptor-side-steps-rock-sliders",
            "https://dv8offroad.com/collections/bronco-raptor-light-brackets",
            "https://dv8offroad.com/collections/bronco-raptor-interior-molle-panels-accessories",
            "https://dv8offroad.com/collections/bronco-raptor-exterior-accessories",
            "https://dv8offroad.com/collections/bronco-raptor-roof-racks",
            "https://dv8offroad.com/collections/2021-ford-f-150-off-road-front-bumpers",
            "https://dv8offroad.com/collections/2021-ford-f-150-off-road-front-bumpers",
            "https://dv8offroad.com/collections/2021-2023-ford-f-150-rear-bumpers",
            "https://dv8offroad.com/collections/ford-f-150-aftermarket-parts",
            "https://dv8offroad.com/collections/ford-f-150-aftermarket-parts",
            "https://dv8offroad.com/collections/ford-f-250-f-350-aftermarket-parts",
            "https://dv8offroad.com/collections/ford-f-250-f-350-aftermarket-parts",
            "https://dv8offroad.com/pages/ranger-raptor-bumpers-and-aftermarket-parts",
            "https://dv8offroad.com/collections/ranger-raptor-front-bumpers",
            "https://dv8offroad.com/collections/ranger-raptor-rear-bumpers",
            "https://dv8offroad.com/collections/chevy-bumpers",
            "https://dv8offroad.com/collections/chevy-silverado-1500-bumpers",
            "https://dv8offroad.com/collections/chevy-silverado-2500-3500-front-bumpers",
            "https://dv8offroad.com/collections/chevy-colorado-rear-bumpers",
            "https://dv8offroad.com/collections/gmc-bumpers",
            "https://dv8offroad.com/collections/gmc-canyon-aftermarket-parts",
            "https://dv8offroad.com/pages/toyota-off-road-parts-accessories",
            "https://dv8offroad.com/pages/5th-gen-4runner-overland-molle-panels-accessories",
            "https://dv8offroad.com/collections/5th-gen-4runner-exterior-accessories",
            "https://dv8offroad.com/collections/5th-gen-4runner-interior-molle-panels-accessories",
            "https://dv8offroad.com/pages/2022-toyota-tundra-bumpers-accessories",
            "https://dv8offroad.com/collections/2022-toyota-tundra-front-bumpers",
            "https://dv8offroad.com/collections/2022-toyota-tundra-rear-bumpers",
            "https://dv8offroad.com/collections/2022-toyota-tundra-racks",
            "https://dv8offroad.com/collections/3rd-gen-toyota-tundra-skid-plates",
            "https://dv8offroad.com/collections/3rd-gen-tundra-interior-molle-panels-accessories",
            "https://dv8offroad.com/pages/2016-22-toyota-tacoma-bumpers-accessories",
            "https://dv8offroad.com/collections/2016-22-tacoma-front-bumpers",
            "https://dv8offroad.com/collections/2016-22-tacoma-rear-bumpers",
            "https://dv8offroad.com/collections/2016-22-toyota-tacoma-skid-plates",
            "https://dv8offroad.com/collections/2016-22-tacoma-racks",
            "https://dv8offroad.com/collections/3rd-gen-tacoma-molle-panels-accessories",
            "https://dv8offroad.com/pages/2024-tacoma-bumpers-accessories",
            "https://dv8offroad.com/collections/2023-toyota-tacoma-front-bumpers",
            "https://dv8offroad.com/collections/2023-toyota-tacoma-rear-bumpers",
            "https://dv8offroad.com/collections/2023-tacoma-skid-plates",
            "https://dv8offroad.com/collections/2023-tacoma-racks",
            "https://dv8offroad.com/collections/2023-tacoma-rock-sliders",
            "https://dv8offroad.com/pages/2014-21-tundra-bumpers-accessories",
            "https://dv8offroad.com/collections/2014-21-toyota-tundra-tire-carriers",
            "https://dv8offroad.com/collections/2014-2021-2nd-gen-toyota-tundra-chase-racks",
            "https://dv8offroad.com/pages/2005-15-toyota-tacoma-bumpers-accessories",
            "https://dv8offroad.com/collections/2005-2015-tacoma-front-bumpers",
            "https://dv8offroad.com/collections/2005-15-tacoma-bed-racks",
            "https://dv8offroad.com/pages/2007-13-tundra-bumpers-accessories",
            "https://dv8offroad.com/collections/2007-13-toyota-tundra-front-bumpers",
            "https://dv8offroad.com/collections/2007-13-toyota-tundra-rear-bumpers",
            "https://dv8offroad.com/collections/2007-13-toyota-tundra-tire-carriers",
            "https://dv8offroad.com/collections/2nd-gen-toyota-tundra-chase-racks",
            "https://dv8offroad.com/pages/lexus-gx-series-bumpers-accessories",
            "https://dv8offroad.com/pages/lexus-gx-460-bumpers-sliders",
            "https://dv8offroad.com/collections/lexus-gx-460-off-road-front-bumpers",
            "https://dv8offroad.com/collections/lexus-gx-460-rock-sliders",
            "https://dv8offroad.com/collections/lexus-gx-460-interior-molle-panels",
            "https://dv8offroad.com/pages/lexus-gx-470-off-road-bumpers",
            "https://dv8offroad.com/collections/lexus-gx-470-overland-front-bumpers",
            "https://dv8offroad.com/collections/lexus-gx-470-interior-molle-panels-accessories",
            "https://dv8offroad.com/pages/ram",
            "https://dv8offroad.com/collections/ram-1500-aftermarket-parts",
            "https://dv8offroad.com/collections/ram-2500-3500-aftermarket-parts",
            "https://dv8offroad.com/collections/led-lights",
            "https://dv8offroad.com/collections/oem-replacement-lights",
            "https://dv8offroad.com/collections/light-brackets",
            "https://dv8offroad.com/pages/universal-parts",
            "https://dv8offroad.com/collections/aftermarket-jeep-bronco-truck-wheels",
            "https://dv8offroad.com/collections/vehicle-recovery-accessories",
            "https://dv8offroad.com/collections/winches",
            "https://dv8offroad.com/collections/apparel",
            "https://dv8offroad.com/collections/winter-sale",
        )

        // Collects product links from up to five listing pages of a collection
        fun load(link: String): List<String> {
            // Links accumulate across pages in page order.
            val res = mutableListOf<String>()
            // Reads pages 1 to 5 inclusive, so products that appear only on a sixth or later page
            // are not collected.
            for (i in 1..5) {
                // Each numbered page goes through the cached fetch, e.g. "…/jeep-jt-racks?page=2".
                val doc = "$link?page=$i".getCached()
                // The first page without product title links ends the loop, so a page with no
                // tiles costs one fetch and adds nothing.
                if (!doc.exists("h2.productitem--title a")) {
                    break
                }
                // Title anchors are turned into URLs by href, with the site root passed as the
                // base.
                val linksN = doc.select("h2.productitem--title a").href("https://dv8offroad.com")
                res.addAll(linksN)
            }
            return res
        }

        // Collections are crawled one after another; flatten keeps page order, and distinct keeps
        // only the first position of a product listed in several collections.
        val links = pages
            .map(::load)
            .flatten()
            .distinct()

        return links
    }

    /**
     * Builds one Product from its page. Specs are kept in a LinkedHashMap so that keys stay in
     * insertion order: side, video, guide files, fitment, then tech fields. Several constructor
     * fields are left empty here; the description and images are attached afterwards through the
     * CarUtil setters.
     */
    private fun product(link: String): Product {
        // The product page is read through the same cached fetch as the listing pages.
        val doc = link.getCached()
        val specs = LinkedHashMap<String, String>()

        // Specs
        val title = doc.textFirst("h1.product-title")
        // Installation side is taken from the title with a case-insensitive check. When a title
        // holds both words, the Rear check runs second and overwrites, so "Front and Rear Kit"
        // ends up as rear. A title with neither word leaves the key unset.
        if (title.contains("Front", ignoreCase = true)) {
            // The key means installation side; the value means front.
            specs["Сторона установки"] = "Перед"
        }
        if (title.contains("Rear", ignoreCase = true)) {
            // Same key; the value means rear.
            specs["Сторона установки"] = "Зад"
        }
        // The raw title is also the product name, which main matches against its Type labels and
        // its Series check.
        val name = title

        // These stay empty strings in the constructor. Images and the English description reach
        // the Product later through setCarImages and setDescriptionEN.
        val category = ""
        val images = ""
        val description = ""
        val price = ""

        // Only the first iframe in the video block is used; a page without the block gets no video
        // spec.
        doc.selectFirst("div.videoAccordion iframe")?.let {
            val video = "https://youtu.be/" + it.src().trim(' ', '/').substringAfterLast('/')
            // The key means YouTube or Vimeo video address.
            specs["Адрес видео на YouTube или Vimeo"] = video
        }

        // Each guide link becomes its own spec keyed by position, "File 0", "File 1" and so on, in
        // page order. href is called here without a base.
        doc.select("div.guidePlacement a").forEachIndexed { index, el ->
            val file = el.href()
            // An existing key of the same name would be overwritten, but the numbered keys here
            // are unique per page.
            specs["File $index"] = file
        }

        // Builds one line per fitment table row, skipping the first row, and joins the lines with
        // newlines.
        val fitment = doc
            .select("div.fitmentAccordion tbody tr")
            .drop(1)
            .mapIndexed { i, e ->
                val year = e.child(0).text()
                // List items inside the second cell are joined with ", ". A row with year
                // "2020-2023" and items Sport and Rubicon gives "2020-2023: Sport, Rubicon".
                val models = e
                    .child(1).select(":root li")
                    .joinToString(", ", transform = { it.text() })
                "$year: $models"
            }
            .joinToString("\n")

        // Set even when the table is missing, in which case the value is an empty string.
        specs["Fitment"] = fitment

        // Description
        val descEn = buildString {
            // The description starts with the product description markup returned by htmlFirst.
            append(doc.htmlFirst("div.product-description"))
            doc.selectFirst("div.techSpecAccordion")?.let {
                val fields = listOf("Weight", "Finish", "Material")
                // Scans the items of the tech-spec block and pulls out only the three fields
                // listed above.
                val specs0 = it.select(":root li").mapNotNull {
                    // The label is the item's first span with colons trimmed from both ends, so
                    // "Weight:" becomes "Weight". The match against the list is exact and
                    // case-sensitive.
                    val key = it.textFirst(":root span").trim(':')
                    if (key.isNotBlank() && key in fields) {
                        // ownText gives only the text directly inside the item, outside the span,
                        // so <li><span>Weight:</span> 95 lbs</li> yields "95 lbs".
                        val value = it.ownText().trim()
                        // Removing the item from the parsed page keeps that field out of the HTML
                        // appended below, so it appears only as a spec. The removal must happen
                        // before it.html() is read.
                        it.remove()
                        key to value
                    } else {
                        null
                    }
                }
                // If a field name appears twice in the list, the later item overwrites the earlier
                // one in specs.
                for (entry in specs0) {
                    specs[entry.first] = entry.second
                }
                // Remaining tech-spec items follow the main description after a break and a
                // heading. Without the block, nothing is appended.
                append("</br>")
                append("<p>Technical Specifications</p>")
                append(it.html())
            }
        }

        // No special price, no parent link, and the product is marked unavailable.
        val priceSpecial = ""
        // The SKU is the text of the span carrying data-product-sku; main compares it with the
        // exists list.
        val sku = doc.textFirst("span[data-product-sku]")
        val parent = ""
        val available = false

        // Positional constructor: the argument order must match Product's parameter order, with
        // the spec map and the source link last.
        val pr = Product(
            name,
            category,
            images,
            description,
            price,
            priceSpecial,
            sku,
            parent,
            available,
            specs,
            link
        )

        // Stored through the CarUtil setter; main later reads it back with getDescriptionEN for
        // the Overland check.
        pr.setDescriptionEN(descEn)

        // Images
        doc.select("figure.product-gallery--image[data-zoom]")
            .eachAttr("data-zoom")
            .map { "https:" + it }
            .let { pr.setCarImages(it) }

        return pr
    }

}
