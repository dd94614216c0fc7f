/*
 * Scrapes a product catalogue. It reads the site's sitemap, expands each product page into the
 * pages of its modification variants by posting the current selections to the site's modification
 * form, and then builds one Product from each variant page. collectProduct chains these steps: it
 * takes the variant links, runs collectSingle on each, then calls addParent. main runs the whole
 * collection twice, first on the Ukrainian links and then on the same links moved under /ru/, and
 * writes each result to its own spreadsheet.
 */
package valtator

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import org.jsoup.Connection
import org.jsoup.nodes.Element
import util.Util.addParent
import util.Util.attrWithPrefix
import util.Util.castTo
import util.Util.connect
import util.Util.contentFirst
import util.Util.defaultUserAgent
import util.Util.exists
import util.Util.getCached
import util.Util.print
import util.Util.remove
import util.Util.textFirst
import util.Util.xhr
import util.parser.Collector
import util.parser.Product
import util.parser.Writer

object ValtatorInUa {
    /**
     * Returns just the link when the page has no modification form. Otherwise the set starts with
     * the link and gains one link per modification value, so links the site returns more than once
     * are kept only once.
     */
    private fun collectProductVariations(link: String): Collection<String> {
        val res = link.getCached()
        if (!res.exists("form[action*=\"/catalog/load-modification/\"]"))
            return listOf(link)
        val form = res.selectFirst("form[action*=\"/catalog/load-modification/\"]")
        val formAction = form.attrWithPrefix("action", "https://valtator.in.ua/")
        val inputs = res.select("form[action*=\"/catalog/load-modification/\"] div.modification")
        val links = mutableSetOf(link)
        // Each value of one modification is requested while the other modifications keep their
        // current selections. With two modifications of 3 and 4 values this sends 7 POST requests,
        // not 12 combinations.
        for (i in inputs.indices) {
            // current selections of all the other modifications
            val others = inputs.filterIndexed { index, _ -> index != i }
                .map { it.selectFirst(":root input") }
                .map { it.attr("data-prop") to it.`val`() }
            // The input's name is sent as the form field, while data-prop becomes the URL suffix
            // after the form action.
            val variation = inputs[i].selectFirst(":root input").attr("name")
            val propertyName = inputs[i].selectFirst(":root input").attr("data-prop")
            val values = inputs[i].select(":root a").eachAttr("data-value")
            for (value in values) {
                // ask the site for the product link of this modification value
                val json = Gson().fromJson<Map<*, *>>(
                    "$formAction$propertyName/".print()
                        .connect()
                        .xhr()
                        .ignoreContentType(true)
                        .method(Connection.Method.POST)
                        .defaultUserAgent()
                        .data(variation, value)
                        .apply { others.forEach { (k, v) -> data(k, v) } }
                        .execute().body(),
                    object : TypeToken<Map<*, *>>() {}.type
                )
                // The reply must hold response.link as a site-relative path, which is then
                // prefixed with the host.
                val product = castTo<Map<*, *>>(json["response"])
                links.add("https://valtator.in.ua" + castTo<String>(product["link"]))
            }
        }
        return links
    }

    @JvmStatic
    fun main(args: Array<String>) {
        // Drops links already under /ru/. The Russian run below is built by rewriting these
        // Ukrainian links.
        val links = links().filter { !it.contains(".ua/ru/") }
        val collector = Collector(::collectProduct)
        var products = collector.collectProducts(links)
        Writer().writeXlsx("valtator-ua", products)
        val linksRu = links.map { it.replace("in.ua/", "in.ua/ru/") }
        products = collector.collectProducts(linksRu)
        Writer().writeXlsx("valtator-ru", products)
    }

    /**
     * maxBodySize(0) removes jsoup's body size limit, so a large sitemap is not cut short before
     * it is parsed.
     */
    private fun links(): List<String> {
        val res = "https://valtator.in.ua/content/export/valtator.in.ua/catalog-sitemap.xml"
            .connect()
            .ignoreContentType(true)
            .maxBodySize(0)
            .execute()
            .parse()
        return res.select("url > loc").map(Element::text)
    }

    private fun collectProduct(link: String): Collection<Product> {
        return collectProductVariations(link)
            .map(::collectSingle)
            .addParent()
    }

    private fun collectSingle(link: String): Product {
        val res = link.getCached()
        var sku = res.contentFirst("meta[itemprop=\"sku\"]")
        val modifications = res.select("div.modification")
            .map {
                val key = "MOD-" + it.textFirst(":root div.modification__title")
                    .remove("\n")
                    .trim()
                // The chosen value is the anchor with onclick "return false;". Its trimmed text is
                // used, or its title when the text is blank, and entries with neither are dropped
                // below.
                val value = it.selectFirst(":root a[onclick=\"return false;\"]")
                val text = value?.text()?.trim().let { t -> if (t.isNullOrBlank()) value?.attr("title") else t }
                key to text
            }
            .filter { it.second != null }
            .map { castTo<Pair<String, String>>(it) }
        // The suffix is appended with no separator. For example, base "123" with props color=5 and
        // size=2 gives "123color-5_size-2".
        sku += res.select("div.modification").joinToString("_") {
            val input = it.selectFirst(":root input")
            input.attr("data-prop") + "-" + input.attr("value")
        }
        val breadCrumbs = res.select("div.breadcrumbs-i [itemprop=\"item\"]")
        val breadCrumb = breadCrumbs.joinToString("/") { it.text() }
        // A set, so an image that appears in more than one gallery markup is listed only once.
        val images = mutableSetOf<String>().apply {
            addAll(res.select("a.gallery__thumb-link").attrWithPrefix("data-href", "https://valtator.in.ua"))
            addAll(res.select("li.gallery__item a").attrWithPrefix("href", "https://valtator.in.ua"))
            addAll(res.select("span.gallery__link").attrWithPrefix("data-href", "https://valtator.in.ua"))
        }
        // The description HTML is capped at 32700 characters. A product counts as available when
        // no out-of-stock marker is present.
        return Product(
            name = res.textFirst("h1.product-title"),
            category = breadCrumb,
            images = images.joinToString(";"),
            description = res.selectFirst("div.product-description")
                ?.html()
                ?.take(32700) ?: "",
            price = res.selectFirst("meta[itemprop=\"price\"]").attr("content"),
            priceSpecial = "",
            sku = sku,
            parent = sku,
            available = res
                .select("div.product-header__availability--out-of-stock")
                .isEmpty(),
            specs = res.select("tr.product-features__row")
                .map {
                    it.selectFirst(":root th").text().trim() to
                            it.selectFirst(":root td").text().trim()
                }
                .toMap()
                .toMutableMap()
                .apply {
                    // Keeps the page's unsuffixed sku. The modifications are put in after the
                    // specs, so on a clashing key the modification entry wins.
                    this["ORIGINAL SKU"] = res.contentFirst("meta[itemprop=\"sku\"]")
                    putAll(modifications)
                },
            link = link
        )
    }

}
