// The start: does the landscape engine's part for one scene. It builds the landscape's points,
// the grandpa and the controller, starts the scene that the arguments name and ticks it, posting
// the events and taps the arguments ask for.
package example

import actors.PigActor
import app.grandpa.BaseBehavior
import app.grandpa.BasketBehavior
import app.grandpa.GrandpaAppleTree
import app.grandpa.GrandpaArtist
import app.grandpa.GrandpaBench
import app.grandpa.GrandpaBenchFeedChicken
import app.grandpa.GrandpaCoffeeScene
import app.grandpa.GrandpaDigging
import app.grandpa.GrandpaFishing
import app.grandpa.GrandpaIceSkatingScene
import app.grandpa.GrandpaPigPursuit
import app.grandpa.GrandpaShaman
import app.grandpa.GrandpaSingleActionScene
import app.grandpa.GrandpaSingleAnimationScene
import app.grandpa.GrandpaSki
import app.grandpa.GrandpaSunbatheScene
import app.grandpa.GrandpaWalkAroundHouse
import app.grandpa.GrandpaWell
import app.grandpa.GrandpaWinterFishing
import app.grandpa.GrandpaWorkout
import app.grandpa.MowerBehavior
import app.grandpa.ScriptController
import app.grandpa.ScriptGrandpaController
import app.grandpa.SnowmanScene
import app.grandpa.TestbedBehavior
import app.grandpa.WoodcutterScene
import debug.DebugFlags
import emotion.Mood
import event.EventBus
import geom.Vector2
import human.HumanActor
import landscape.Season
import random.RandomUtil
import rs.core.log
import village.CultureEvent
import village.Person
import village.VillageLandscape
import village.grandpa.GrandpaActor
import village.house.HouseActor
import village.script.AFirstScript
import village.script.BFirstScript
import village.script.HumanScript
import village.script.PairedScript

/**
 * The usage text is the error message both for an unknown first word in main and, after the scene
 * name, for an unknown scene in scene().
 */
const val USAGE = "usage: scene NAME [ARGUMENT] | village [--random-scenes] | house [--culture NAME@SECONDS] |" +
    " paired afirst|bfirst|human [grandpa|grandma]; with [--state N] [--season S] [--seed N] [--time SECONDS]" +
    " [--tiredness T] [--rain SECONDS] [--event NAME[:FIGURE]@SECONDS]... [--tap SECONDS] [--finish SECONDS]"
/**
 * The fixed tick in seconds; a happening's time becomes the tick index (time / STEP).toInt(), so a
 * happening at 0.35 s runs on tick 3, before that tick's update.
 */
const val STEP = 0.1f

/**
 * Every option is taken out of words before the first word is read, so words[0], words[1] and
 * words[2] are whatever positional words remain, wherever the options stood.
 */
fun main(args: Array<String>) {
    // A mutable copy, because option() removes each flag together with its value.
    val words = args.toMutableList()
    // The seed, 1 by default, is installed before any scene or actor is built, so every draw from
    // RandomUtil.shared comes after it.
    RandomUtil.shared = RandomUtil((option(words, "--seed") ?: "1").toLong())
    val seconds = (option(words, "--time") ?: "60").toFloat()
    val state = (option(words, "--state") ?: "0").toInt()
    // The tiredness, 0 by default, becomes the mood passed to every scene and to the paired bench.
    val mood = Mood((option(words, "--tiredness") ?: "0").toFloat())
    val season = option(words, "--season") ?: "summer"
    val host = Host()
    val happenings = mutableListOf<Happening>()
    val figures = HashMap<String, Figure>()
    // Rain is an event named "rain" with no sender, posted at the given second.
    option(words, "--rain")?.let { happenings += Happening(it.toFloat()) { c -> c.eventBus.post(EventBus.EventMessage("rain")) } }
    // In the village a tap on the grandpa goes through his actor's tap slot, as the engine delivers it.
    option(words, "--tap")?.let {
        // words[0] is read only when the tap runs, after all options are gone. Outside the village
        // a null behavior means the tap is dropped.
        happenings += Happening(it.toFloat()) { c -> if (words[0] == "village") host.grandpa.tap(0) else c.behavior?.tap(0) }
    }
    // Finishing goes through the behaviour's finish(). In play() the tick of that iteration still
    // runs, and the loop stops at its next check.
    option(words, "--finish")?.let { happenings += Happening(it.toFloat()) { c -> c.behavior?.finish() } }
    // Each pass removes one --event flag and its value, so repeated --event options are all
    // collected. The loop breaks once none is left.
    while (true) {
        // A value without "@" has only one part, and the destructuring then throws.
        val (what, time) = (option(words, "--event") ?: break).split("@")
        // Appending "" always gives two parts: "call" gives figure "", "call:tractor" gives
        // "tractor", and "a:b:c" keeps a and b.
        val (type, figure) = (what.split(":") + "").take(2)
        happenings += Happening(time.toFloat()) { c ->
            val from = if (figure.isEmpty()) null else c.world.person(figure) ?: figures.getOrPut(figure) { Figure(figure) }
            c.eventBus.post(EventBus.EventMessage(type, from))
        }
    }
    // The culture name must match a CultureEvent.Culture constant; valueOf throws for any other
    // name, at the happening's time.
    option(words, "--culture")?.split("@")?.let { (culture, time) ->
        happenings += Happening(time.toFloat()) { c -> c.landscape.culture.setCulture(CultureEvent.Culture.valueOf(culture)) }
    }
    // remove() gives true only if the flag was present, and it also takes the flag out of the
    // positional words.
    DebugFlags.randomScene = words.remove("--random-scenes")
    // The season is set before any scene is built, so grandpa_workout reads it in scene().
    host.landscape.getContext().getModel().setSeason(Season(season))
    when (words.firstOrNull()) {
        "scene" -> {
            // words[1] is the scene name and words[2] is its optional argument. The saved state
            // comes from --state.
            val behavior = scene(words[1], words.getOrNull(2), host.controller, host.grandpa, mood, state)
            val time = play(host.controller, behavior, seconds, happenings)
            log("grandpa ends at ${host.grandpa.worldPositionXZ} after ${"%.1f".format(time)} s")
        }
        "village" -> {
            // In the village the grandpa actor is wrapped, set up once and updated once per tick.
            // Happenings run before the update of their tick.
            val grandpa = GrandpaActor(host.grandpa)
            grandpa.setUp()
            // The tick count is seconds / STEP truncated. The last happening can run only on a
            // tick below that count.
            repeat((seconds / STEP).toInt()) { tick ->
                happenings.filter { (it.time / STEP).toInt() == tick }.forEach { it.act(host.controller) }
                grandpa.update(STEP)
            }
        }
        "house" -> {
            val house = HouseActor(1f)
            host.landscape.addProp(house)
            // !! throws if the house's display has no child named snow_top.
            val snow = house.displayRoot().getChildByName("snow_top")!!
            log("house shows ${house.displayRoot().name}, door on ${house.door.node.name}, snow top shown: ${snow.isVisible}")
            // Only happenings run here. The house is ticked by nothing else in this loop.
            repeat((seconds / STEP).toInt()) { tick ->
                happenings.filter { (it.time / STEP).toInt() == tick }.forEach { it.act(host.controller) }
            }
            host.landscape.removeProp(house)
            // A null parent on the door after removeProp shows that it went off the display with
            // the house.
            log("house removed, door " + if (house.door.parent == null) "detached" else "still shown")
        }
        "paired" -> paired(host, words[1], words.getOrNull(2) ?: "grandpa", mood, seconds)
        else -> error(USAGE)
    }
}

/**
 * Grandpa on the bench and grandma, or a human with grandpa or grandma, thinking through the
 * paired script of the kind, the first one run by the controller.
 */
fun paired(host: Host, kind: String, partner: String, mood: Mood, seconds: Float) {
    val controller = host.controller
    // State 1 starts the bench scene already at its spot, skipping the walk in.
    val bench = GrandpaBench(controller, host.grandpa, 0, mood, 1)
    val grandma = controller.world.grandma
    // Grandma stands at a fixed offset of (30, 65) from point 34.
    grandma.actor.setWorldPositionXZ(host.landscape.points.point(34).location().plus(Vector2(30f, 65f)))
    // For "human" the pair is (human, grandma or bench); for afirst and bfirst it is (bench,
    // grandma).
    val (first, second) = if (kind == "human") {
        HumanActor(controller, PigActor("human").also { host.landscape.add(it) }) to if (partner == "grandma") grandma else bench
    } else bench to grandma
    // The person is used only by HumanScript.
    val person = if (partner == "grandma") Person.GRANDMA else Person.GRANDPA
    // setPairedScript also links the script, and from then on each update of the first keeps the
    // pair's z order.
    first.setPairedScript(
        when (kind) {
            "afirst" -> AFirstScript(first, second, PairedScript.StartMode.BOTH)
            "bfirst" -> BFirstScript(first, second, PairedScript.StartMode.BOTH)
            else -> HumanScript(first, second, person)
        }
    )
    // The controller starts only the first. When the second is the bench, it is mounted here and
    // updated in the loop by hand. Grandma is not driven by this loop.
    if (second !== grandma) second.mount()
    controller.start(first)
    repeat((seconds / STEP).toInt()) {
        controller.tick(STEP)
        if (second !== grandma) second.update(STEP)
    }
}

/** The landscape, its controller, and the grandpa shown at home: at the house door, point 2. */
class Host {
    val landscape = VillageLandscape("/village/landscape.json")
    val controller = ScriptGrandpaController(landscape)
    val grandpa = PigActor("grandpa")

    init {
        // The controller becomes the grandpa context's script before the grandpa is added.
        landscape.grandpaContext.scriptHolder.script = controller
        landscape.add(grandpa)
        // A point's location is a Vector2 whose y is the world z, matching currentPosition's
        // (worldX, worldZ).
        grandpa.worldX = landscape.points.point(2).location().x
        grandpa.worldZ = landscape.points.point(2).location().y
    }
}

/** Another figure, such as the tractor, that sends an event; the village's own send as its persons. */
class Figure(name: String) : EventBus.Sender {
    /**
     * The sender's actor is a new PigActor named after the figure.
     */
    override val actor = PigActor(name)
}

/** What the landscape does to the controller at a time: an event posted, or a tap. */
class Happening(val time: Float, val act: (ScriptController) -> Unit)

/** Takes the option's value out of the words, or gives null. */
fun option(words: MutableList<String>, flag: String): String? {
    /**
     * Only the first occurrence is taken. With ["scene", "x", "--seed", "5"], i is 2, "5" is
     * returned and words becomes ["scene", "x"].
     */
    val i = words.indexOf(flag)
    if (i < 0) return null
    words.removeAt(i)
    /**
     * After the flag is removed its value has shifted to index i. A flag given as the last word
     * has no value, and this call throws.
     */
    return words.removeAt(i)
}

/**
 * The scene of that name, with its own argument (its animation, mode, route, index, variant or
 * phase) and saved state.
 */
fun scene(name: String, argument: String?, controller: ScriptController, grandpa: PigActor, mood: Mood, state: Int = 0): BaseBehavior =
    when (name) {
        "grandpa_testbed" -> TestbedBehavior(controller, grandpa, mood)
        "grandpa_walk_around_house" -> GrandpaWalkAroundHouse(controller, grandpa)
        "grandpa_single_animation" -> GrandpaSingleAnimationScene(controller, grandpa, argument ?: "sleigh/idle", state)
        "grandpa_mushrooms" -> BasketBehavior(controller, grandpa, mood, state)
        "grandpa_mow" -> MowerBehavior(controller, grandpa, mood, state)
        "grandpa_pig_pursuit" -> GrandpaPigPursuit(controller, grandpa)
        "grandpa_bench_chicken_feed" -> GrandpaBenchFeedChicken(controller, grandpa, mood, state)
        "grandpa_coffee" -> GrandpaCoffeeScene(controller, grandpa, mood, state)
        "grandpa_sunbathe" -> GrandpaSunbatheScene(controller, grandpa, state)
        "grandpa_ski" -> GrandpaSki(controller, grandpa, mood, state).apply { setRouteName(argument) }
        "grandpa_ice_skating" -> GrandpaIceSkatingScene(controller, grandpa, mood, state).apply { mode = argument ?: mode }
        "grandpa_single_action" -> GrandpaSingleActionScene(controller, grandpa, argument?.toInt() ?: 0, state)
        "grandpa_apple_tree" -> GrandpaAppleTree(controller, grandpa, mood, state)
        "grandpa_fishing" -> GrandpaFishing(controller, grandpa, state).apply { variant = argument }
        "grandpa_workout" -> GrandpaWorkout(controller, grandpa, argument?.toInt() ?: 0, mood, state)
            .apply { setSeason(controller.landscape.getContext().getModel().getSeason().getId()) }
        "grandpa_digging" -> GrandpaDigging(controller, grandpa, mood, state)
        "grandpa_snowman" -> SnowmanScene(controller, grandpa, mood, state)
        "grandpa_woodcutter" -> WoodcutterScene(controller, grandpa, mood, state)
        "grandpa_shaman" -> GrandpaShaman(controller, grandpa, mood, state)
        "grandpa_well" -> GrandpaWell(controller, grandpa, state)
        "grandpa_winter_fishing" -> GrandpaWinterFishing(controller, grandpa, state)
        "grandpa_bench" -> GrandpaBench(controller, grandpa, argument?.toInt() ?: 0, mood, state)
        "grandpa_artist" -> GrandpaArtist(controller, grandpa, argument?.toInt() ?: 0, state)
        else -> error("unknown scene $name; $USAGE")
    }

/**
 * Starts the behaviour and ticks it until it finishes or the time is up, with each happening at
 * its time; gives the time ticked.
 */
fun play(controller: ScriptController, behavior: BaseBehavior, seconds: Float, happenings: List<Happening> = emptyList()): Float {
    // start() comes before the first check, so a behaviour is started even when seconds is 0.
    controller.start(behavior)
    var ticks = 0
    // The finish is checked before each tick, and the time check uses ticks * STEP against
    // seconds.
    while (ticks * STEP < seconds && !behavior.isFinished) {
        // Happenings run before the controller's tick. One whose tick index is never reached does
        // not run.
        happenings.filter { (it.time / STEP).toInt() == ticks }.forEach { it.act(controller) }
        controller.tick(STEP)
        ticks++
    }
    // The time ticked is derived from the tick count: a behaviour that finishes after 37 ticks
    // gives about 3.7 s.
    return ticks * STEP
}
