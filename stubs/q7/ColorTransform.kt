// Stand-in for the landscape engine's colour transform value: red, green, blue and alpha.
package q7

class ColorTransform(private val r: Float, private val g: Float, private val b: Float, private val a: Float) {
    fun values() = floatArrayOf(r, g, b, a)
}
