// Stand-in for the landscape engine's weighted pick: each value comes with its weight.
package util

import random.RandomUtil

class WeightedPicker(private val choices: Array<out Pair<Float, Any>>) {
    fun pick(): Any {
        var left = RandomUtil.shared.nextFloat() * choices.sumOf { it.first.toDouble() }.toFloat()
        return choices.firstOrNull { left -= it.first; left < 0f }?.second ?: choices.last().second
    }
}

typealias WeightedRandom = WeightedPicker
