// Stand-in for the landscape engine's pick of a list's item with a given random.
package collections

import random.RandomUtil

fun <T> List<T>.randomItem(random: RandomUtil) = this[random.nextInt(size)]
