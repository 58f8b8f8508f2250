// Stand-in for the landscape engine's weighted pick: each value comes with its weight.
package util

import random.RandomUtil

class WeightedPicker<T>(private val choices: Array<Pair<Float, T>>) {
    fun pick(): T {
        var left = RandomUtil.shared.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        return choices.firstOrNull { left -= it.first; left < 0f }?.second ?: choices.last().second
    }
}
