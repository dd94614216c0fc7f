/*
 * Builds a SpecialCategory whose id comes from a counter the caller passes in and keeps.
 */
package unnamed

import kotlin.jvm.internal.Ref

fun writeXmlSpecialCreateCategory(id: Ref.LongRef, name: String, parent: String?): SpecialCategory {
    // Pre-increment: a counter at 4 becomes 5 and yields id "5".
    val newId = (++id.element).toString()
    return SpecialCategory(name, parent, newId)
}
