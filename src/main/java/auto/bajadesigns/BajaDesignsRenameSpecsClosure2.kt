package auto.bajadesigns

import util.parser.Product

internal class BajaDesignsRenameSpecsClosure2(private val product: Product) : Function2<String, String, Unit> {
  override fun invoke(t: String, u: String) {
    product.specs[u] = product.specs.remove(t)!!
  }
}
