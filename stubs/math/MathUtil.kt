// Stand-in for the landscape engine's maths helpers.
package math

object MathUtil {
    /** 0 at from, 1 at to, smoothed between them and held beyond. */
    fun ease(t: Float, from: Float, to: Float): Float {
        val x = ((t - from) / (to - from)).coerceIn(0f, 1f)
        return x * x * (3f - 2f * x)
    }

    fun smoothStep(from: Float, to: Float, t: Float) = ease(t, from, to)

    /** Where t lies from start to end, held to 0..1. */
    fun fraction(start: Float, end: Float, t: Float) = ((t - start) / (end - start)).coerceIn(0f, 1f)

    fun normalize(t: Float, end: Float, start: Float) = fraction(start, end, t)
}
