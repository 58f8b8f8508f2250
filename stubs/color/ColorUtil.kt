// Stand-in for the landscape engine's colour helpers.
package color

object ColorUtil {
    /** 1 at 0, falling off over the size to no less than the floor. */
    fun fade(value: Float, size: Float, floor: Float) = (1f - value / size).coerceIn(floor, 1f)

    /** How strongly a light shows at the daylight level: fully at night, not at all at noon. */
    fun lightFactor(daylight: Float) = 1f - daylight
}
