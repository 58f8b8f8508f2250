// Stand-in for the landscape engine's colour transforms: red, green, blue and alpha multipliers.
package color

import math.Color

object ColorTransforms {
    fun values(transform: FloatArray) = transform.copyOf()

    fun multiply(transform: FloatArray, color: Color) =
        floatArrayOf(transform[0] * color.r, transform[1] * color.g, transform[2] * color.b, transform[3] * color.a)

    /** The mix of the two, t of the way from a to b. */
    fun mix(a: FloatArray, b: FloatArray, t: Float) = FloatArray(a.size) { a[it] + (b[it] - a[it]) * t }
}
