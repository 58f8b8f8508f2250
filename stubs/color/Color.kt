// Stand-in for the landscape engine's colour helpers.
package color

/** A colour transform that keeps the colour and sets the alpha. */
fun createColorTransform(alpha: Float) = floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f)
