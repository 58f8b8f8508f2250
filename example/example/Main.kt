// The start: does the landscape engine's part for one scene. It builds the landscape's points,
// the grandpa and the controller, starts the scene that the arguments name and ticks it.
package example

import actors.PigActor
import app.grandpa.BaseBehavior
import app.grandpa.BasketBehavior
import app.grandpa.GrandpaPigPursuit
import app.grandpa.GrandpaSingleAnimationScene
import app.grandpa.GrandpaWalkAroundHouse
import app.grandpa.MowerBehavior
import app.grandpa.ScriptController
import app.grandpa.TestbedBehavior
import emotion.Mood
import event.EventBus
import landscape.Landscape
import random.RandomUtil
import rs.core.log

const val USAGE = "usage: scene NAME [ARGUMENT] [--seed N] [--time SECONDS] [--rain SECONDS] [--tiredness T]"
const val STEP = 0.1f

fun main(args: Array<String>) {
    val words = args.toMutableList()
    RandomUtil.shared = RandomUtil(option(words, "--seed", "1").toLong())
    val seconds = option(words, "--time", "60").toFloat()
    val rain = option(words, "--rain", "-1").toFloat()
    val mood = Mood(option(words, "--tiredness", "0").toFloat())
    require(words.size >= 2 && words[0] == "scene") { USAGE }
    val host = Host()
    val behavior = scene(words[1], words.getOrNull(2), host.controller, host.grandpa, mood)
    val time = play(host.controller, behavior, seconds, rain)
    log("grandpa ends at ${host.grandpa.worldPositionXZ} after ${"%.1f".format(time)} s")
}

/** The landscape, its controller, and the grandpa shown at home: at the house door, point 2. */
class Host {
    val landscape = Landscape.load("/village/landscape.json")
    val controller = ScriptController(landscape)
    val grandpa = PigActor("grandpa")

    init {
        landscape.getContext().getContainer().addChild(grandpa)
        grandpa.worldX = landscape.points.point(2).location().x
        grandpa.worldZ = landscape.points.point(2).location().y
    }
}

/** Takes the option's value out of the words, or gives the default. */
fun option(words: MutableList<String>, flag: String, default: String): String {
    val i = words.indexOf(flag)
    if (i < 0) return default
    words.removeAt(i)
    return words.removeAt(i)
}

fun scene(name: String, argument: String?, controller: ScriptController, grandpa: PigActor, mood: Mood): BaseBehavior =
    when (name) {
        "grandpa_testbed" -> TestbedBehavior(controller, grandpa, mood)
        "grandpa_walk_around_house" -> GrandpaWalkAroundHouse(controller, grandpa)
        "grandpa_single_animation" -> GrandpaSingleAnimationScene(controller, grandpa, argument ?: "sleigh/idle", 0)
        "grandpa_mushrooms" -> BasketBehavior(controller, grandpa, mood, argument?.toInt() ?: 0)
        "grandpa_mow" -> MowerBehavior(controller, grandpa, mood, argument?.toInt() ?: 0)
        "grandpa_pig_pursuit" -> GrandpaPigPursuit(controller, grandpa)
        else -> error("unknown scene $name; $USAGE")
    }

/**
 * Starts the behaviour and ticks it until it finishes or the time is up, posting the rain at its
 * time; gives the time ticked.
 */
fun play(controller: ScriptController, behavior: BaseBehavior, seconds: Float, rain: Float = -1f): Float {
    controller.start(behavior)
    var ticks = 0
    while (ticks * STEP < seconds && !behavior.finished) {
        if (rain >= 0f && ticks == (rain / STEP).toInt()) controller.eventBus.post(EventBus.EventMessage("rain"))
        controller.tick(STEP)
        ticks++
    }
    return ticks * STEP
}
