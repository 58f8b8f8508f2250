// Stand-in for the landscape engine's random factory: seeded randoms, and numbers in a range.
package random

import kotlin.random.nextInt

object RandomFactory {
    fun create(seed: Int) = RandomUtil(seed.toLong())

    fun nextIn(random: RandomUtil, range: IntRange) = random.nextInt(range)
}
