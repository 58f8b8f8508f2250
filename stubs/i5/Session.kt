// Stand-in for the landscape engine's session: a random value drawn from the landscape's seed.
package i5

import random.RandomUtil

object Session {
    fun random() = RandomUtil.shared.nextLong()
}
