// Stand-in for the landscape engine's seeds, drawn from the landscape's shared random.
package debug

import random.RandomUtil

object SeedProvider {
    fun next() = RandomUtil.shared.nextInt()
}
