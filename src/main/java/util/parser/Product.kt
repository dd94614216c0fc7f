/*
 * Holds one product's text fields, availability flag and mutable specs map, with optional link and
 * highlight color.
 */
package util.parser

/**
 * Equality and hashCode cover every field, the specs map included.
 */
data class Product(
    var name: String,
    var category: String,
    var images: String,
    var description: String,
    var price: String,
    var priceSpecial: String,
    var sku: String,
    var parent: String,
    var available: Boolean,
    var specs: MutableMap<String, String>,
    var link: String = "",
    var highlightColor: Short? = null
)
