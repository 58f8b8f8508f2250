// Stand-in for the landscape engine's direction helpers: 1 faces right, 2 faces left.
package math

object DirectionUtil {
    fun fromSign(sign: Int) = if (sign < 0) 2 else 1

    fun sign(value: Float) = Math.signum(value)

    fun opposite(direction: Int) = if (direction == 2) 1 else 2
}
