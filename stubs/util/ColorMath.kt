// Stand-in for the landscape engine's colour maths, on transforms of red, green, blue and alpha
// multipliers, then their offsets.
package util

import math.ColorValue

object ColorMath {
    fun copy(transform: FloatArray) = transform.copyOf()

    fun multiply(transform: FloatArray, by: ColorValue): FloatArray {
        val m = by.toArray()
        return FloatArray(transform.size) { if (it < 4) transform[it] * m[it] else transform[it] }
    }
}
