/*
 * Builds one display name for a group of brand and model entries: a brand label, the models joined
 * by slashes, then fixed text rewrites for combined GMC/Chevrolet trucks. Sierra and Silverado
 * entries are regrouped under the size numbers from 1500 to 6500 that they mention.
 */
package util

internal object BrandGroupName : (List<BrandModel>) -> CharSequence {
    override fun invoke(it: List<BrandModel>): CharSequence {

        // The label is "GMC/Chevrolet" only when both brands appear; otherwise the first entry's
        // brand is used, so an empty list throws.
        val brand = it.any { it.brand == "GMC" }.run {
            if (this) {
                it.any { it.brand == "Chevrolet" }.run { if (this) """GMC/Chevrolet""" else it[0].brand }
            } else it[0].brand
        }
        var model = it.joinToString("/") { it.model }
        model = if ('/' in brand) {
            // For example, Sierra 1500 and Silverado 2500 give "Sierra/Silverado 1500/2500",
            // followed by any remaining models.
            val sierraSilverado = it.filter { it.model.contains("Sierra") || it.model.contains("Silverado") }
            if (sierraSilverado.isNotEmpty()) {
                ("""Sierra/Silverado""" + " " + (1500..6500).filter { sierraSilverado.joinToString { it.model }.contains(it.toString()) }.joinToString("/") + " " + it.filter { it !in sierraSilverado }.joinToString("/") { it.model }).trim()
            } else model
        } else model
        // These rewrites put Chevrolet first and only match when the label is "GMC/Chevrolet".
        return (brand + " " + model).replace("GMC/Chevrolet Sierra/Silverado", "Chevrolet Silverado/GMC Sierra ")
                                    .replace("GMC/Chevrolet Tahoe/Yukon", "Chevrolet Tahoe/GMC Yukon ")
                                    .replace("GMC/Chevrolet Colorado/Canyon", "Chevrolet Colorado/GMC Canyon ")
                                    .replace("GMC/Chevrolet Canyon/Colorado", "Chevrolet Colorado/GMC Canyon ").let {
                                            // Collapse repeated model names between neighbouring sizes, e.g. "Silverado 1500/2500"
                                            var name = it
                                            for (i in 1500..5500 step 1000) name = name.replace("Silverado $i/Silverado ${i + 1000}", "Silverado $i/${i + 1000}")
                                                                                       .replace("Sierra $i/Sierra ${i + 1000}", "Sierra $i/${i + 1000}")
                                            name }


    }
}
