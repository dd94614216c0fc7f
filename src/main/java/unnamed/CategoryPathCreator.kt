package unnamed

import kotlin.jvm.internal.Ref
import util.Util.joinToString

class CategoryPathCreator(
    private val sub: String,
    private val path: List<SpecialCategory>,
    private val id: Ref.LongRef,
    private val categories: MutableMap<String, SpecialCategory>
) : (String) -> SpecialCategory {
    override fun invoke(it: String): SpecialCategory {
        val category = writeXmlSpecialCreateCategory(id, sub, path.last().id)
        // Key is the slash-separated chain of category names ending with the new one
        val key = path.joinToString('/') { it.name } + "/$sub"
        categories[key] = category
        return category
    }
}
