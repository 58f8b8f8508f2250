// The start: does the landscape engine's part for one scene. It builds the landscape's points,
// the grandpa and the controller, starts the scene that the arguments name and ticks it.
package example

import actors.PigActor
import app.grandpa.BaseBehavior
import app.grandpa.GrandpaSingleAnimationScene
import app.grandpa.GrandpaWalkAroundHouse
import app.grandpa.ScriptController
import app.grandpa.TestbedBehavior
import emotion.Mood
import geom.Vector2
import landscape.PointMap
import random.RandomUtil
import rs.core.log

const val USAGE = "usage: scene NAME [ARGUMENT] [--seed N] [--time SECONDS]"
const val STEP = 0.1f

fun main(args: Array<String>) {
    val words = args.toMutableList()
    RandomUtil.shared = RandomUtil(option(words, "--seed", "1").toLong())
    val seconds = option(words, "--time", "60").toFloat()
    require(words.size >= 2 && words[0] == "scene") { USAGE }
    val controller = ScriptController(PointMap.load("/village/points.json"))
    val grandpa = PigActor("grandpa")
    val behavior = scene(words[1], words.getOrNull(2), controller, grandpa)
    val time = play(controller, behavior, seconds)
    log("grandpa ends at ${Vector2(grandpa.worldX, grandpa.worldZ)} after ${"%.1f".format(time)} s")
}

/** Takes the option's value out of the words, or gives the default. */
fun option(words: MutableList<String>, flag: String, default: String): String {
    val i = words.indexOf(flag)
    if (i < 0) return default
    words.removeAt(i)
    return words.removeAt(i)
}

fun scene(name: String, argument: String?, controller: ScriptController, grandpa: PigActor): BaseBehavior =
    when (name) {
        "grandpa_testbed" -> TestbedBehavior(controller, grandpa, Mood())
        "grandpa_walk_around_house" -> GrandpaWalkAroundHouse(controller, grandpa)
        "grandpa_single_animation" -> GrandpaSingleAnimationScene(controller, grandpa, argument ?: "sleigh/idle", 0)
        else -> error("unknown scene $name; $USAGE")
    }

/** Starts the behaviour and ticks it until it finishes or the time is up; gives the time ticked. */
fun play(controller: ScriptController, behavior: BaseBehavior, seconds: Float): Float {
    controller.start(behavior)
    var ticks = 0
    while (ticks * STEP < seconds && !behavior.finished) {
        controller.tick(STEP)
        ticks++
    }
    return ticks * STEP
}
