// Stand-in for the landscape engine's colour transform helpers, on transforms of red, green,
// blue and alpha multipliers, then their offsets.
package u6

import q7.ColorTransform

object ColorTransformUtil {
    fun copy(transform: FloatArray) = transform.copyOf()

    fun multiply(transform: FloatArray, by: ColorTransform): FloatArray {
        val m = by.values()
        return FloatArray(transform.size) { if (it < 4) transform[it] * m[it] else transform[it] }
    }

    /** Leaves the colour and sets the alpha, with -1 for the slot's own alpha. */
    fun alphaTransform(alpha: Float) = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
}
