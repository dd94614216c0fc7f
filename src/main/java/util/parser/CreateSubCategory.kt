/*
 * Creates a subcategory under the last category in path using the shared id reference, and records
 * it in the categories map.
 */
package util.parser

import java.util.concurrent.atomic.AtomicReference
import util.Util

class CreateSubCategory(
    private val sub: String,
    private val path: List<XmlCategory>,
    private val id: AtomicReference<Long?>,
    private val categories: MutableMap<String, XmlCategory>
) : (String) -> XmlCategory {
    override fun invoke(it: String): XmlCategory {
        val category = Writer.createCategory(id, sub, path.last().id)
        // The key is the path's category names joined by '/', followed by '/' and sub; path must
        // not be empty.
        categories["${with(Util) { path.joinToString('/', transform = XmlCategory::name) }}/$sub"] = category
        return category
    }
}
