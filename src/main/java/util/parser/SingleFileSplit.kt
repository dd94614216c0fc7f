/*
 * Puts all products under one given name as a one-entry map.
 */
package util.parser

object SingleFileSplit : (String, Collection<Product>) -> Map<String, Collection<Product>> {
    override fun invoke(name: String, list: Collection<Product>) = mapOf(name to list)
}
