// Stand-in for the landscape engine's easing helpers.
package motion

import random.RandomUtil

object Easing {
    /** A value drawn evenly between a and b. */
    fun between(a: Float, b: Float) = a + (b - a) * RandomUtil.shared.nextFloat()
}
