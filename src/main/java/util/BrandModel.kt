/*
 * Holds a brand and model, printed as Car(brand=..., model=...).
 */
package util

data class BrandModel(val brand: String, val model: String) {
    override fun toString(): String = "Car(brand=$brand, model=$model)"
}
