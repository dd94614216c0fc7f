/*
 * Immutable category record with an id, a name and a nullable parent string.
 */
package unnamed

data class SpecialCategory(val name: String, val parent: String?, val id: String)
