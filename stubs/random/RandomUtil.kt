// Stand-in for the landscape engine's random utility: a seeded source, and one shared by the
// whole landscape.
package random

import kotlin.random.Random

class RandomUtil(seed: Long) : Random() {
    private val source = Random(seed)

    override fun nextBits(bitCount: Int) = source.nextBits(bitCount)

    fun randomBoolean() = nextBoolean()

    fun randomInt(until: Int) = nextInt(until)

    fun range(from: Int, until: Int) = nextInt(from, until)

    /** From from to to, both included. */
    fun nextRange(from: Int, to: Int) = nextInt(from, to + 1)

    companion object {
        var shared = RandomUtil(0)

        fun nextFloat(from: Float, until: Float) = from + (until - from) * shared.nextFloat()
    }
}
