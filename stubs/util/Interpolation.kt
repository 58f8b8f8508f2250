// Stand-in for the landscape engine's interpolation helpers.
package util

import motion.Easing

object Interpolation {
    /** A wave between 1 - amplitude and 1, of the period in seconds. */
    fun interpolate(t: Float, period: Float, amplitude: Float) = Easing.wave(t, period, amplitude)
}
