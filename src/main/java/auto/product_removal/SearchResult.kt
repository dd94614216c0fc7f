/*
 * Holds one product search result as an immutable value: catalog, pricing, rating and sales
 * fields, plus a nested group of image URLs.
 */
package auto.product_removal

/**
 * Every property is non-nullable with no default, so each must be supplied when constructing, and
 * equality, hashing and copy use all of them. Counts, weight and two of the selectable prices are
 * Strings rather than numbers, so they need parsing before any arithmetic.
 */
data class SearchResult(
    val id: String,
    val name: String,
    val contact_id: String,
    val create_datetime: String,
    val status: String,
    val type_id: String,
    val image_id: String,
    val image_filename: String,
    val sku_id: String,
    val ext: String,
    val url: String,
    val rating: Double,
    val price: Double,
    val compare_price: Double,
    val currency: String,
    val min_price: Double,
    val max_price: Double,
    val count: String,
    val rating_count: String,
    val total_sales: Double,
    val sku_type: String,
    val base_price_selectable: Double,
    val compare_price_selectable: String,
    val purchase_price_selectable: String,
    val sku_count: String,
    val flexdiscount_minimal_discount_price: String,
    val weight: String,
    val total_sales_html: String,
    val rating_html: String,
    val image: ImageInfo,
    val sku: String,
    val price_range: String,
    val edit_rights: Boolean
) {
    /**
     * A nested, not inner, class, so it can be created without a SearchResult instance.
     */
    data class ImageInfo(
        val thumb_url: String,
        val crop_url: String,
        val big_url: String
    )
}
