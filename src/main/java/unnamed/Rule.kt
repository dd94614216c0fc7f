/*
 * Pairs a required type string with optional comment and example, null by default.
 */
package unnamed

data class Rule(val type: String, val comment: String? = null, val example: String? = null)
