/*
 * Keeps one mutable integer id, starting at zero, shared process-wide.
 */
package auto

object Namer {
  var id = 0
}
