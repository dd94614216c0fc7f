/*
 * Turns an XML product feed string into Product objects. Public tag names and node-to-value
 * lambdas decide how each item node yields its name, prices, images, SKU and availability, and
 * callers can replace them before calling read. Category nodes are first gathered into an id map,
 * and each item's category id is then resolved to a slash-joined path, unless directCategory makes
 * read take the item's "category" child text instead.
 */
package util.parser

import java.io.File
import java.nio.charset.Charset
import org.w3c.dom.Document
import org.w3c.dom.Node
import util.Util
import util.Util.textFirst

class XmlReader {

    var itemTag: String = "offer"
    var lang = ""
    var categoryTag: String = "category"
    var nameTag: String = "name"
    var priceTag: String = "price"
    var priceSpecialTag: String = "price_special"
    var descriptionTag = "description"
    var imageTag = "image"
    var categoryIdAttribute: String = "category_id"
    var directCategory = false
    /**
     * getNamedItem returns null for a missing attribute, so an item without "id" fails here.
     */
    var sku: (Node) -> String = { it.attributes.getNamedItem("id").textContent }
    var description: (Node) -> String? = { it.childNodes.textFirst(descriptionTag) }
    var price: (Node) -> String? = { it.childNodes.textFirst(priceTag) }
    var priceSpecial: (Node) -> String? = { it.childNodes.textFirst(priceSpecialTag) }
    var available: (Node) -> Boolean = { it.attributes.getNamedItem("available").textContent == "true" }
    var categoryId: (Node) -> String = { it.attributes.getNamedItem(categoryIdAttribute).textContent }
    /**
     * The !! makes any item without a name child throw.
     */
    var name: (Node) -> String = { it.childNodes.textFirst(nameTag)!! }
    var categoriesSelector: (doc: Document) -> List<Node> = { Util.toList(it.getElementsByTagName(categoryTag)) }
    var images: ((Node) -> String) = { Util.toList(it.childNodes).filter { it.nodeName == imageTag }.joinToString(";") { it.textContent } }
    var specs: (Node) -> Map<String, String> = { emptyMap() }
    /**
     * Keys are spec names and values are child tag names, so mapOf("Brand" to "vendor") stores the
     * vendor child's text under "Brand".
     */
    var tagsAsSpecs = mapOf<String, String>()
    var attributesAsSpecs = mapOf("GroupID" to "group_id")

    private class Category(val name: String, val parent: String?)

    fun readFile(file: String, charset: Charset = Charsets.UTF_8) = read(File(file).readText(charset))

    fun read(data: String): Collection<Product> {
        val doc = Util.readXmlString(data)

        // cats is null only when directCategory is set, and getFullCategory runs only otherwise,
        // so cats!! below holds.
        val cats = if (directCategory)
            null
        else
            categoriesSelector(doc)
                .associate { it.attributes.getNamedItem("id").textContent to Category(it.textContent, it.attributes.getNamedItem("parentId")?.textContent) }

        return Util.toList(doc.getElementsByTagName(itemTag)).map { node ->
            val children = Util.toList(node.childNodes).associate { it.nodeName to it.textContent }

            val specs = mutableMapOf<String, String>()
            // Tag specs and then attribute specs overwrite same-named keys from the lambda.
            specs.putAll(this.specs.invoke(node))
            tagsAsSpecs.filterValues { children.containsKey(it) }.forEach { specs[it.key] = children[it.value]!! }
            attributesAsSpecs.filterValues { node.attributes.getNamedItem(it) != null }.forEach { specs[it.key] = node.attributes.getNamedItem(it.value).textContent }

            Product(
                    name(node),
                    if (directCategory) children["category"]!! else getFullCategory(cats!!, categoryId(node)),
                    images(node),
                    description(node) ?: "",
                    price(node) ?: "",
                    priceSpecial(node) ?: "",
                    sku(node),
                    "",
                    available(node),
                    specs,
                    children["url"] ?: ""
            )
        }
    }

    // Walks up the parent chain and joins the category names from the root down with "/"
    private fun getFullCategory(cats: Map<String, Category>, start: String): String {
        val result = arrayListOf<String>()
        var category = cats[start]
        while (category != null) {
            result.add(0, category.name)
            // The root's null parent finds no entry and ends the loop: start 3 (parent 2, parent
            // 1) gives "A/B/C", and an unknown start gives "".
            category = cats[category.parent]
        }
        return result.joinToString("/")
    }

}
