package auto.alpharexusa

internal object AlpharexusaComCollectProductClosure13 : Function2<String, String, Int> {
  // Two "Избра" entries are ordered by their trailing number.
  override fun invoke(o1: String, o2: String): Int =
    if (o1.contains("Избра")) {
      if (o2.contains("Избра"))
        o1.substringAfterLast(' ').toInt().compareTo(o2.substringAfterLast(' ').toInt())
      else if (o1.contains("Избра")) 1 else o1.compareTo(o2)
    } else if (o1.contains("Избра")) 1 else o1.compareTo(o2)
}
