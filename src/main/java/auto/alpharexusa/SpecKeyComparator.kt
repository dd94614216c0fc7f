package auto.alpharexusa

internal object SpecKeyComparator : Function2<String, String, Int> {
  // Two "Изобра" (image) entries are ordered by their trailing number.
  override fun invoke(o1: String, o2: String): Int =
    if (o1.contains("Изобра")) {
      if (o2.contains("Изобра"))
        // Image keys must end in a space and an integer, or toInt throws.
        o1.substringAfterLast(' ').toInt().compareTo(o2.substringAfterLast(' ').toInt())
      else 1
    } else if (o2.contains("Изобра")) -1 else o1.compareTo(o2)
}
