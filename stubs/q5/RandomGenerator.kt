// Stand-in for the landscape engine's seeded random generator.
package q5

import kotlin.random.Random

class RandomGenerator(seed: Int) {
    private val source = Random(seed)

    fun nextInt(until: Int) = source.nextInt(until)
}
