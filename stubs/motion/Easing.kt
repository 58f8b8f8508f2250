// Stand-in for the landscape engine's easing helpers.
package motion

import random.RandomUtil

object Easing {
    /** A value drawn evenly between a and b. */
    fun between(a: Float, b: Float) = a + (b - a) * RandomUtil.shared.nextFloat()

    /** A wave between 1 - amplitude and 1, of the period in seconds. */
    fun wave(t: Float, period: Float, amplitude: Float) =
        1f - amplitude * (0.5f + 0.5f * kotlin.math.sin(2f * Math.PI.toFloat() * t / period))
}
