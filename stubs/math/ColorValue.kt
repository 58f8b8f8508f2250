// Stand-in for the landscape engine's colour value: red, green, blue and alpha.
package math

class ColorValue(private val r: Float, private val g: Float, private val b: Float, private val a: Float) {
    fun toArray() = floatArrayOf(r, g, b, a)
}
