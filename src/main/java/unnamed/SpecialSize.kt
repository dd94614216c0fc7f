/*
 * Immutable record of six string fields; being a data class gives it equality, copy and toString.
 */
package unnamed

data class SpecialSize(
    val id: String,
    val item: String,
    val position: String,
    val name: String,
    val value: String,
    val qty: String
)
