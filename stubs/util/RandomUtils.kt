// Stand-in for the landscape engine's random picks, from the landscape's shared random.
package util

import random.RandomUtil

object RandomUtils {
    fun <T> pick(items: Array<T>) = items[RandomUtil.shared.nextInt(items.size)]
}
