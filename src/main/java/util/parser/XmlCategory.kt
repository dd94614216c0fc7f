/*
 * Holds a category's name, optional parent and id as a value, with equality based on all three
 * fields.
 */
package util.parser

data class XmlCategory(val name: String, val parent: String?, val id: String)
