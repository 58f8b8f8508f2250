/*
 * Runs each grandpa scene built by the example helpers on a Host, ticking by STEP seconds. Each
 * test checks what the scene left behind: the actions that came up, the clips on track 0,
 * positions, items, skins and posted events. The run helper starts a scene, fires each Happening
 * on its tick, and records a Step whenever the current action or the track-0 clip changes.
 * RandomUtil.shared is reseeded before each test so that random picks repeat. fresh swaps in a new
 * Host with a season; controller, grandpa, points and container are getters, so they follow the
 * new Host.
 */
package app.grandpa

import actors.PigActor
import emotion.Mood
import event.EventBus
import example.Happening
import example.Host
import example.STEP
import example.scene
import landscape.Season
import random.RandomUtil
import rs.lib.mp.spine.SpineTrackEntry
import kotlin.math.abs
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ScenesTest {
    /**
     * Replaced by fresh, which is why the fields below are getters and not stored values.
     */
    private var host = Host()
    private val controller
        get() = host.controller
    private val grandpa
        get() = host.grandpa
    private val points
        get() = host.landscape.points
    private val container
        get() = host.landscape.getContext().getContainer()

    private fun figure(name: String) = host.landscape.getContext().figure(name)

    /** A new landscape in the season. */
    private fun fresh(season: String) {
        host = Host()
        // Sets the season on the new landscape's model before any scene is built, so the scenes
        // see it from their start.
        host.landscape.getContext().getModel().setSeason(Season(season))
    }

    @BeforeTest
    fun seed() {
        // With a fixed seed, a scene's random choices come out the same on every run of a test.
        RandomUtil.shared = RandomUtil(7)
    }

    /**
     * One traced entry: an action or clip name, the grandpa's worldX at that tick, and the scene's
     * elapsed seconds.
     */
    private class Step(val action: String, val x: Float, val time: Float)

    /** The actions that lasted past their tick, and the clips on track 0, with where the grandpa stood and when. */
    private class Trace(val steps: List<Step>, val clips: List<Step>) {
        fun names() = steps.map { it.action }
    }

    /**
     * Starts the scene as the example does and ticks it, with each happening at its time; the
     * clips traced are those of the grandpa, or of the figure given.
     */
    private fun run(
        name: String, seconds: Float, argument: String? = null, mood: Mood = Mood(), state: Int = 0,
        happenings: List<Happening> = emptyList(), of: PigActor? = null
    ): Trace {
        // The example helper builds the scene by name with the argument, mood and state. A null
        // argument lets the scene choose.
        val behavior = scene(name, argument, controller, grandpa, mood, state)
        controller.start(behavior)
        val steps = mutableListOf<Step>()
        val clips = mutableListOf<Step>()
        var action: Any? = null
        var clip: Any? = null
        // Ticks floor(seconds / STEP) times. A happening runs before the tick whose index is
        // floor(time / STEP), so it lands on the first tick at or past its time.
        repeat((seconds / STEP).toInt()) { tick ->
            happenings.filter { (it.time / STEP).toInt() == tick }.forEach { it.act(controller) }
            controller.tick(STEP)
            val now = behavior.getCurrentAction()
            // A Step is added only when the object changes (!==), so a long action gives one Step.
            // An action that starts and completes within one tick is never seen.
            if (now != null && now !== action) steps += Step(now.getName(), grandpa.worldX, behavior.elapsedSeconds())
            action = now
            // With of given, the clips traced are that figure's, but x and time still come from
            // the grandpa and the scene.
            val entry = (of ?: grandpa).spineObject.state.getCurrent(0)
            if (entry != null && entry !== clip) clips += Step(entry.animationName, grandpa.worldX, behavior.elapsedSeconds())
            clip = entry
        }
        return Trace(steps, clips)
    }

    /**
     * Posts a bare "rain" message, with no source or data, at the given time.
     */
    private fun rain(time: Float) = Happening(time) { it.eventBus.post(EventBus.EventMessage("rain")) }

    /** Ticks on and counts the head clips started, and how many of them are "head" or the smile. */
    private fun headClips(): Pair<Int, Int> {
        val heads = mutableListOf<String>()
        repeat(2000) {
            controller.tick(STEP)
            val head = grandpa.spineObject.state.getCurrent(1)
            if (head != null && head.trackTime <= STEP) heads += head.animationName
        }
        // The first value counts the "head" and "head/smile" clips; the second counts every head
        // clip started.
        return Pair(heads.count { it == "head" || it == "head/smile" }, heads.size)
    }

    /**
     * What every ending scene must leave: the grandpa at point 2's x, hidden, and no behavior held
     * by the controller.
     */
    private fun assertHomeAndHidden() {
        assertEquals(points.point(2).location().x, grandpa.worldX)
        assertFalse(grandpa.isVisible)
        assertNull(controller.behavior)
    }

    /**
     * Only one step is traced. The grandpa must end 50 units short of point 29's x, at its y as z.
     * The scene has no current action left but is not finished.
     */
    @Test
    fun testbedMovesByTheOffsetTowardPoint29AndStays() {
        assertEquals(listOf("move(29)"), run("grandpa_testbed", 20f).names())
        assertEquals(points.point(29).location().x - 50f, grandpa.worldX)
        assertEquals(points.point(29).location().y, grandpa.worldZ)
        assertNull(controller.behavior!!.getCurrentAction())
        assertFalse(controller.behavior!!.isFinished)
    }

    @Test
    fun walkAroundHouseComesOutAndWalksTheRoundAgainPickingEachLegsClip() {
        val trace = run("grandpa_walk_around_house", 60f)
        // The points of one round, in the order they are walked.
        val round = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "move($it)" }
        // "Start" is followed by two whole rounds, which makes up the first 21 names.
        assertEquals(listOf("Start") + round + round, trace.names().take(21))
        val level = "walk_normal"
        val (up, down) = listOf("walk/diagonal_walk_45", "walk/diagonal_walk_from_45")
        // From the first walk clip, the legs' clip goes up, level, up, level, down, level, down.
        assertEquals(listOf(up, level, up, level, down, level, down), trace.clips.map { it.action }.dropWhile { !it.startsWith("walk") }.take(7))
    }

    /**
     * Two ticks let the clip start and run. The clip must not loop, and its trackTime must already
     * be past zero.
     */
    @Test
    fun singleAnimationPlaysTheSleighIdleFromARandomTimeWithHeavyHeads() {
        val behavior = scene("grandpa_single_animation", "sleigh/idle", controller, grandpa, Mood())
        controller.start(behavior)
        controller.tick(STEP)
        controller.tick(STEP)
        val clip = grandpa.spineObject.state.getCurrent(0)!!
        assertEquals("sleigh/idle", clip.animationName)
        assertFalse(clip.loop)
        assertTrue(clip.trackTime > 0f)
        val (heavy, heads) = headClips()
        // More than 80% of the head clips must be "head" or the smile.
        assertTrue(heavy > heads * 0.8, "$heavy of $heads")
        assertEquals("play(sleigh/idle)", behavior.getCurrentAction()!!.getName())
    }

    @Test
    fun otherAnimationsGetNoHeavyHeads() {
        controller.start(scene("grandpa_single_animation", "sit", controller, grandpa, Mood()))
        val (heavy, heads) = headClips()
        // The same count for the "sit" argument must stay under 65%.
        assertTrue(heavy < heads * 0.65, "$heavy of $heads")
    }

    @Test
    fun mushroomsArePluckedAroundPoint36UntilThe120SecondsAreUp() {
        // Mood(0.9f) runs the scene with a tired grandpa.
        val steps = run("grandpa_mushrooms", 200f, mood = Mood(0.9f)).steps
        assertEquals(listOf("ClipRequirement", "PlayS", "Restore", "move(36)"), steps.map { it.action }.take(4))
        assertTrue(steps.any { it.action.startsWith("anim(pluck_the_mushroom") })
        val leaving = steps.first { it.action == "move(2)" }
        // The walk home must start between 120 and 130 seconds.
        assertTrue(leaving.time in 120f..130f, "${leaving.time}")
        assertEquals(listOf("move(2)", "ClipRequirement", "StopS"), steps.map { it.action }.takeLast(3))
        // The basket must be taken off by the end.
        assertNull(grandpa.getItem("basket"))
        assertHomeAndHidden()
    }

    @Test
    fun mowingTurnsEachLinePast125UnitsAndEndsAfter180Seconds() {
        val steps = run("grandpa_mow", 300f).steps
        assertTrue(steps.count { it.action == "mows(150)" } >= 3)
        // Null until the first "beginLine", so turn steps that come before any line are not
        // checked.
        var begin: Float? = null
        for (step in steps) {
            // A direction(0) turn must lie more than 125 units right of the line's start, and a
            // direction(1) turn more than 125 units left of it.
            when (step.action) {
                "beginLine" -> begin = step.x
                "direction(0)" -> begin?.let { assertTrue(step.x - it > 125f) }
                "direction(1)" -> begin?.let { assertTrue(step.x - it < -125f) }
            }
        }
        // The finishing clip must not come before 180 seconds.
        assertTrue(steps.first { it.action == "anim(mow/mow_finish2)" }.time > 180f)
        assertNull(grandpa.getItem("mower"))
        assertHomeAndHidden()
    }

    @Test
    fun rainEndsTheMushroomsAndTheMowingEarly() {
        for (name in listOf("grandpa_mushrooms", "grandpa_mow")) {
            // Rain at 30 s must send each scene home well inside the 100 s run.
            run(name, 100f, happenings = listOf(rain(30f)))
            assertHomeAndHidden()
        }
    }

    @Test
    fun pigPursuitWalksTheRouteToItsEndWithThePigAtItsSide() {
        val pig = host.landscape.getContext().getPig()
        val behavior = scene("grandpa_pig_pursuit", null, controller, grandpa, Mood())
        controller.start(behavior)
        controller.tick(STEP)
        // The grandpa's x after the first tick must lie within 1 unit of either -240 or 1640.
        val start = grandpa.worldX
        assertTrue(abs(start + 240f) < 1f || abs(start - 1640f) < 1f, "$start")
        // After 50 ticks the pig must be 200 units from the grandpa, give or take one walk step.
        repeat(50) { controller.tick(STEP) }
        // The pig is placed before the grandpa takes the tick's step.
        assertEquals(200f, abs(pig.worldX - grandpa.worldX), BaseBehavior.WALK_SPEED * STEP)
        assertEquals("run", pig.spineObject.state.getCurrent(0)!!.animationName)
        repeat(500) { controller.tick(STEP) }
        val routes = listOf(host.landscape.getContext().getPrimaryRoute(), host.landscape.getContext().getSecondaryRoute())
        val end = routes.flatMap { listOf(it.first(), it.last()) }.map { points.point(it).location().x }
        // The grandpa must stand at the first or last point of the primary or secondary route.
        assertTrue(grandpa.worldX in end)
        assertTrue(behavior.isFinished)
        // The pig must be taken off the stage when the scene is finished.
        assertNull(pig.stage)
    }

    @Test
    fun benchChickenFeedSitsAtTheBenchSeatFeedsFirstThenMostlyFeedsAndLeavesAfter120Seconds() {
        val steps = run("grandpa_bench_chicken_feed", 200f).steps
        // The seat is point 34's x plus the landscape's offset for the grandpa.
        val seat = points.point(34).location().x + host.landscape.settings.getOffsetFor(grandpa)
        val sit = steps.indexOfFirst { it.action == "sit" }
        assertEquals(seat, steps[sit].x)
        assertEquals("action(3)", steps[sit + 1].action)
        val actions = steps.filter { it.action.startsWith("action(") }
        // Worked example: 6 of 10 action steps being action(3) gives 0.6, inside the 0.35–0.75
        // band.
        val feeding = actions.count { it.action == "action(3)" }.toFloat() / actions.size
        assertTrue(feeding in 0.35f..0.75f, "$feeding")
        assertTrue(steps.first { it.action == "getup" }.time > 120f)
        assertHomeAndHidden()
    }

    @Test
    fun coffeeKeepsTheBenchMessageWhileItRunsAndOnRainDropsItsIdlesAndLeaves() {
        val heard = mutableListOf<String>()
        val listener = object : EventBus.EventListener {
            override fun onEvent(e: Any) {
                heard += (e as EventBus.EventMessage).type
            }
        }
        val steps = run("grandpa_coffee", 100f, happenings = listOf(rain(40f))).steps
        // The index of the first step after the rain. The next four steps, starting there, must be
        // the way home.
        val rained = steps.indexOfFirst { it.time > 40f }
        assertEquals(listOf("getup", "move(2)", "ClipRequirement", "Idle"), steps.drop(rained).map { it.action }.take(4))
        assertHomeAndHidden()
        // The listener subscribes after the scene has ended. Since subscribe replays any kept
        // message, an empty list shows that no "grandpa_bench" message is kept any more.
        controller.eventBus.subscribe("grandpa_bench", listener)
        assertEquals(emptyList(), heard)
        assertNull(grandpa.getItem("cup_of_coffee"))
    }

    @Test
    fun coffeeCupFadesItsWalkTrackInWhileHeWalksAndOutWhenHeSits() {
        val behavior = scene("grandpa_coffee", null, controller, grandpa, Mood())
        controller.start(behavior)
        controller.tick(STEP)
        controller.tick(STEP)
        // Track 1 of the cup figure. The entry is kept and checked again below, so both alpha
        // checks look at this same clip.
        val walk = (container.getChildByName("cup_of_coffee") as PigActor).spineObject.state.getCurrent(1)!!
        assertEquals("idle_walk", walk.animationName)
        while (behavior.getCurrentAction()?.getName() != "move(34)") controller.tick(STEP)
        repeat(10) { controller.tick(STEP) }
        // Ten ticks into the walk to point 34, the cup's walk track must be faded in.
        assertTrue(walk.alpha > 0f)
        while (behavior.getCurrentAction()?.getName() != "sit") controller.tick(STEP)
        controller.tick(STEP)
        // One tick after "sit" starts, the cup's walk track must be at alpha 0.
        assertEquals(0f, walk.alpha)
    }

    @Test
    fun sunbatheRollsBackFromTheStomachBeforeOtherPosesAndLeavesAfter120Seconds() {
        val poses = run("grandpa_sunbathe", 200f).steps.filter { it.action.startsWith("anim(sunbathe/") }
        val turned = listOf("anim(sunbathe/idle_stomach)", "anim(sunbathe/rotation)")
        for ((pose, next) in poses.zipWithNext()) {
            // After idle_stomach or rotation, the next pose may only be idle_stomach or rotation2.
            if (pose.action in turned) assertTrue(next.action in turned.take(1) + "anim(sunbathe/rotation2)", "${pose.action} then ${next.action}")
        }
        assertTrue(poses.any { it.action in turned })
        assertTrue(poses.last().time > 120f)
        assertHomeAndHidden()
    }

    @Test
    fun skiCrossesTheViewAndBewareRoadForcesFourWalkCyclesSettlesOffTheRoadAndATapShowsHim() {
        // Declared as vars because the happening at 100 s fills them in from inside its lambda.
        var (settled, road) = Pair(0f, 0f)
        val width = host.landscape.getView().size.getWidth()
        // The run raises a road alarm at 20 s, hides the grandpa at 30 s and taps at 31 s. At 100
        // s it reads his z and the second value of the road's nearest point.
        val trace = run("grandpa_ski", 2500f, happenings = listOf(
            Happening(20f) { it.eventBus.post(EventBus.EventMessage("beware_road")) },
            Happening(30f) { grandpa.isVisible = false },
            Happening(31f) { it.behavior!!.tap(0) },
            Happening(100f) {
                settled = grandpa.worldZ
                road = (it.behavior as GrandpaSki).road.nearestPoint(grandpa.worldPositionXZ).values[1]
            }
        ))
        assertTrue(grandpa.isVisible)
        // Once settled, the grandpa must stand 20 units past the road's value, within 1 unit.
        assertEquals(road + 20f, settled, 1f)
        // The first four track-0 clips after the alarm must all be ski/walk.
        assertEquals(List(4) { "ski/walk" }, trace.clips.filter { it.time > 20.05f }.take(4).map { it.action })
        val passes = trace.steps.filter { it.action.startsWith("target(") }
        assertEquals(2, passes.size)
        // Each pass starts beyond one edge of the view, having crossed it from the other.
        assertTrue(passes.all { it.x !in 0f..width })
        // The two target passes must start on opposite sides of the view, one left of 0 and one
        // right of its width.
        assertEquals(setOf(true, false), passes.map { it.x < 0f }.toSet())
    }

    @Test
    fun iceSkatingJumpsInWithTheSport2SkinAndFinishesAfter180Seconds() {
        // The "jump" argument selects this start.
        val trace = run("grandpa_ice_skating", 250f, argument = "jump")
        assertEquals("sport2", grandpa.spineObject.skeleton.skin)
        assertEquals("skates/lastochka", trace.clips.first().action)
        val finish = trace.steps.first { it.action == "action(1)" }
        assertTrue(finish.time > 180f)
        // Right after the finishing action(1), the grandpa must walk to point 2.
        assertEquals("move(2)", trace.steps[trace.steps.indexOf(finish) + 1].action)
        assertHomeAndHidden()
    }

    @Test
    fun singleActionsPoseBesidePoint2OrFeedTheChickensTwiceAlongA20StepPath() {
        run("grandpa_single_action", 1f, argument = "5")
        // The first value of the candle slot's colour transform. It must be unchanged 20 ticks
        // later.
        val candle = grandpa.spineObject.getSlotColorTransform("candle")!![0]
        repeat(20) { controller.tick(STEP) }
        assertEquals(candle, grandpa.spineObject.getSlotColorTransform("candle")!![0])
        fresh("summer")
        val fist = run("grandpa_single_action", 1f, argument = "0")
        // Argument "0" gives one traced step, at 100 units left of point 2's x.
        assertEquals(points.point(2).location().x - 100f, fist.steps.single().x)
        assertEquals("mini_scene/shake_ones_fist", fist.clips.last().action)
        // With no argument, an 8 s run must already be over and home.
        run("grandpa_single_action", 8f)
        assertHomeAndHidden()
        val feeding = run("grandpa_single_action", 300f, argument = "1")
        assertEquals(2, feeding.clips.count { it.action == "feed_chicken" })
        val feed = feeding.names()
        val path = points.path(2, 20).map { "move($it)" }
        // Expected after the first two names: the path from 2 to 20 without its first point, two
        // feedChicken, then the path back without point 20.
        assertEquals(path.drop(1) + "feedChicken" + "feedChicken" + path.reversed().drop(1), feed.drop(2).take(42))
        // The player must have 50 points after the feeding.
        assertEquals(50, host.landscape.player.points)
        assertHomeAndHidden()
    }

    @Test
    fun appleTreeShakesTheTreeAsTheSeasonSays() {
        val kicks = mapOf("summer" to "kick_apple_tree", "autumn" to "kick_autumn_tree", "winter" to "kick_winter_tree", "spring" to "kick_apple_tree")
        for ((season, kick) in kicks) {
            fresh(season)
            val tree = figure("tree_spn")
            // The clips traced are the tree's, not the grandpa's.
            val trace = run("grandpa_apple_tree", 150f, of = tree)
            if (season == "summer") assertFalse(figure("tree_add").isVisible)
            assertEquals(kick, trace.clips.first().action, season)
            // The apples count as hidden when the fourth value of the apple_1 slot's colour
            // transform is 0.
            val applesHidden = tree.spineObject.getSlotColorTransform("apple_1")?.get(3) == 0f
            assertEquals(season == "winter" || season == "spring", applesHidden, season)
            // action(7) must appear only in summer, and action(1) only in winter.
            assertEquals(season == "summer", "action(7)" in trace.names(), season)
            assertEquals(season == "winter", "action(1)" in trace.names(), season)
        }
    }

    @Test
    fun appleTreeLeavesOnRainAndWhenAskedToFinishWithTheOverlayFading() {
        run("grandpa_apple_tree", 60f, happenings = listOf(rain(20f)))
        assertHomeAndHidden()
        fresh("winter")
        // A finish is asked of the behavior at 20 s.
        val trace = run("grandpa_apple_tree", 200f, happenings = listOf(Happening(20f) { it.behavior!!.finish() }))
        // The scene must end on the way home and the two closing steps.
        assertEquals(listOf("move(2)", "ClipRequirement", "Play"), trace.names().takeLast(3))
        // The tree overlay must have begun to fade.
        assertTrue(figure("tree_add").spineObject.alpha < 1f)
        assertHomeAndHidden()
    }

    @Test
    fun fishingCastsFromPoint18AndPacksUpAfter180SecondsAndTheGoldenFishGlows() {
        val names = run("grandpa_fishing", 250f).names()
        assertEquals("fisherman.skel", grandpa.spineObject.skeletonFile)
        // The first five steps take the grandpa in and to point 18, where fishing starts.
        assertEquals(listOf("ClipRequirement", "Enter", "move(3)", "move(18)", "startFishing"), names.take(5))
        assertEquals(listOf("stopFishing", "move(2)", "ClipRequirement", "Exit"), names.takeLast(4))
        assertHomeAndHidden()
        fresh("summer")
        // A single tick with "goldenFish" is enough to set the fish and glare attachments.
        run("grandpa_fishing", STEP, argument = "goldenFish")
        assertEquals("gold_fish", grandpa.spineObject.getAttachment("fish"))
        assertEquals("fx_0003_glare_1", grandpa.spineObject.getAttachment("glare"))
    }

    @Test
    fun workoutPutsOnTheHeadwearDoesItsSetAndEndsWithBreathResetAndFinish() {
        // Argument "1" with the default mood.
        val names = run("grandpa_workout", 600f, argument = "1").names()
        assertEquals("headband", grandpa.spineObject.skeleton.skin)
        // The run must do exactly two wheel steps, and moonwalk right before left.
        assertTrue(names.count { it.startsWith("wheel(") } == 2)
        assertEquals(listOf("moonwalkR", "moonwalkL"), names.filter { it.startsWith("moonwalk") })
        assertEquals(listOf("anim(fitness/breath_after_workout)", "Wait", "Reset"), names.takeLast(3))
        assertFalse(grandpa.isVisible)
        assertNull(controller.behavior)
        fresh("autumn")
        val autumn = run("grandpa_workout", 100f, argument = "1").names()
        // In autumn the skin is naked_flowers. The 100 s run is cut off while the wheel(0) and
        // slopes steps are still going.
        assertEquals("naked_flowers", grandpa.spineObject.skeleton.skin)
        assertEquals(listOf("wheel(0)", "anim(fitness/slopes)"), autumn.takeLast(2))
    }

    @Test
    fun diggingPlaysItsSpineSoundEventsAndClimbsOutOnRain() {
        // A different seed, for the digging choices this test needs.
        RandomUtil.shared = RandomUtil(2)
        // State 1 selects the digging start.
        val clips = run("grandpa_digging", 30f, state = 1).clips
        val oil = clips.indexOfFirst { it.action == "diging/throw_out_oil" }
        assertEquals("mini_scene/scratch_head", clips[oil + 1].action)
        // The head scratch must follow the oil clip after at least the default clip length.
        assertTrue(clips[oil + 1].time - clips[oil].time >= SpineTrackEntry.DEFAULT_CLIP_SECONDS)
        fresh("summer")
        val behavior = scene("grandpa_digging", null, controller, grandpa, Mood())
        controller.start(behavior)
        while (behavior.getCurrentAction()?.getName()?.startsWith("digs(") != true) controller.tick(STEP)
        // Fires the sound event on the current digging clip; it must play dig.ogg.
        grandpa.spineObject.state.getCurrent(0)!!.fireEvent("snd_dig")
        assertEquals(listOf("dig.ogg"), controller.sounds.played)
        // Rain mid-dig: within 600 ticks the shovel must be gone and the grandpa home.
        controller.eventBus.post(EventBus.EventMessage("rain"))
        repeat(600) { controller.tick(STEP) }
        assertNull(grandpa.getItem("shovel"))
        assertHomeAndHidden()
    }

    @Test
    fun snowmanIsBuiltInStagesAndSavedButAStandingOneEndsTheSceneAtOnce() {
        var shown = true
        // Samples the snowman's visibility at 1 s, before it is built.
        val names = run("grandpa_snowman", 100f, happenings = listOf(Happening(1f) { shown = figure("snowman_spn").isVisible })).names()
        assertFalse(shown)
        // The stages are action(0) through action(3), then action(4) three times.
        assertEquals((0..3).map { "action($it)" } + List(3) { "action(4)" }, names.filter { it.startsWith("action(") })
        val snowman = figure("snowman_spn")
        assertEquals("snow_appear", snowman.spineObject.state.getCurrent(0)!!.animationName)
        // The build time must be saved in the landscape's custom JSON.
        assertTrue("snowman_build_timestamp" in host.landscape.getInfo().getCustomJson())
        assertHomeAndHidden()
        // A second run on the same host, with the snowman standing, must trace no steps and leave
        // no behavior.
        val again = run("grandpa_snowman", 1f).steps
        assertEquals(emptyList(), again.map { it.action })
        assertNull(controller.behavior)
        // The same snowman object must still be in the container.
        assertEquals(snowman, container.getChildByName("snowman_spn"))
    }

    @Test
    fun woodcutterChopsCollectsTheFirewoodAndRainDropsOnlyTheChopsLeft() {
        val chops = listOf("woodcutter/choop_wood", "woodcutter/choop_wood_fail", "woodcutter/choop_wood_fail_2").map { "anim($it)" }
        // Mood(0f) is a fresh grandpa. The run must do 18 chops of any kind.
        val names = run("grandpa_woodcutter", 300f, mood = Mood(0f)).names()
        assertEquals(18, names.count { it in chops })
        // From "collect" the grandpa must go to point 35, then point 2 twice.
        assertEquals(listOf("collect", "move(35)", "move(2)", "move(2)"), names.dropWhile { it != "collect" }.take(4))
        assertHomeAndHidden()
        fresh("summer")
        val rained = run("grandpa_woodcutter", 300f, happenings = listOf(rain(20f))).steps
        val after = rained.filter { it.time > 20.05f }.map { it.action }
        // Rain at 20 s: no animation step may follow it, and collecting must come first.
        assertTrue(after.none { it.startsWith("anim(") }, "$after")
        assertEquals("collect", after.first())
        assertHomeAndHidden()
    }

    /** The messages of the type posted from now on. */
    private fun heard(type: String) = mutableListOf<EventBus.EventMessage>().also { heard ->
        controller.eventBus.subscribe(type, object : EventBus.EventListener {
            override fun onEvent(e: Any) {
                heard += e as EventBus.EventMessage
            }
        })
    }

    @Test
    fun shamanWearsTheBubenDancesAndOnRainJumpsForJoyAndLeaves() {
        val mood = Mood()
        val behavior = scene("grandpa_shaman", null, controller, grandpa, mood)
        controller.start(behavior)
        // Ticks until the idle dance, so the buben is on when the rain comes.
        while (behavior.getCurrentAction()?.getName() != "anim(schaman/idle)") controller.tick(STEP)
        assertEquals("buben", container.getChildByName("buben")?.name)
        controller.eventBus.post(EventBus.EventMessage("rain"))
        val queued = mutableListOf<String>()
        repeat(600) {
            controller.tick(STEP)
            // Logs each action name once per change, so repeats of the same step collapse.
            behavior.getCurrentAction()?.getName()?.let { if (it != queued.lastOrNull()) queued += it }
        }
        assertEquals(listOf("anim(schaman/finish)", "anim(joy/joy_jump)", "move(2)"), queued.dropWhile { it != "anim(schaman/finish)" }.take(3))
        // The rain must set the mood's target tiredness to 0.5.
        assertEquals(0.5f, mood.target())
        assertHomeAndHidden()
    }

    @Test
    fun wellTakesWaterInStepWithTheWellAndRefusesAFalseHomeOut() {
        val well = figure("well_spn")
        val behavior = scene("grandpa_well", null, controller, grandpa, Mood()) as GrandpaWell
        controller.start(behavior)
        controller.tick(STEP)
        // The grandpa must still be hidden after the first tick.
        assertFalse(grandpa.isVisible)
        while (behavior.getCurrentAction()?.getName() != "move(33)") controller.tick(STEP)
        repeat(3) { controller.tick(STEP) }
        // Three ticks into the walk to point 33, the grandpa must carry the empty bucket.
        assertEquals("well/walk_empty_bucket", grandpa.spineObject.state.getCurrent(0)!!.animationName)
        while (behavior.getCurrentAction()?.getName() != "takeWater") controller.tick(STEP)
        repeat(10) { controller.tick(STEP) }
        // Ten ticks into takeWater, the grandpa's clip and the well's clip must be at the same
        // trackTime.
        assertEquals(grandpa.spineObject.state.getCurrent(0)!!.trackTime, well.spineObject.state.getCurrent(0)!!.trackTime)
        assertEquals(points.point(33).location().x, grandpa.worldX)
        repeat(300) { controller.tick(STEP) }
        assertHomeAndHidden()
        // A home-out request with false must be refused with IllegalArgumentException.
        assertFailsWith<IllegalArgumentException> { behavior.createHomeOutRequest(false) }
    }

    @Test
    fun winterFishingDrillsAtPoint40CatchesOrFailsAndLeavesAfter180Seconds() {
        val trace = run("grandpa_winter_fishing", 250f)
        val names = trace.names()
        // From the third name on: walk to point 40, then actions 0, 1 and 2.
        assertEquals(listOf("move(40)", "action(0)", "action(1)", "action(2)"), names.drop(2).take(4))
        // Two clips after home_out, the winter fishing start must play. home_out must play only
        // once.
        assertEquals(listOf("winter_fishing/start"), trace.clips.map { it.action }.dropWhile { it != "home_out" }.drop(2).take(1))
        assertEquals(1, trace.clips.count { it.action == "home_out" })
        // Either action(5) or action(6) must come up during the run.
        assertTrue(names.any { it == "action(5)" || it == "action(6)" })
        assertEquals(listOf("action(3)", "move(2)"), names.dropWhile { it != "action(3)" }.take(2))
        // The bucket must be left in the container.
        assertEquals("bucket", container.getChildByName("bucket")?.name)
        assertHomeAndHidden()
    }

    @Test
    fun benchAnswersThePigOnlyAsleepAndTheDogAlwaysAndABarkWakesHim() {
        val behavior = scene("grandpa_bench", "0", controller, grandpa, Mood())
        val world = controller.world
        val answers = heard("interaction_response")
        // Posts a request whose source is the named figure of the world.
        fun ask(who: String) = controller.eventBus.post(EventBus.EventMessage("interaction_request", world.person(who)))
        controller.start(behavior)
        // Waits for action(8) before the first request.
        while (behavior.getCurrentAction()?.getName() != "action(8)") controller.tick(STEP)
        ask("pig")
        controller.eventBus.post(EventBus.EventMessage("dog_bark", world.person("dog")))
        // The bark must make the dog the current target before any tick.
        assertEquals(world.dog(), behavior.currentTarget())
        controller.tick(STEP)
        // One tick later, action(7) must be running.
        assertEquals("action(7)", behavior.getCurrentAction()?.getName())
        ask("pig")
        ask("dog")
        // The answers' Int data: 1 to the pig during action(8), 0 to the pig after the bark, 1 to
        // the dog.
        assertEquals(listOf(1, 0, 1), answers.map { it.getValue() })
    }

    @Test
    fun benchRainDropsTheQueuedIdlesAndTheFearPostsTheBookFall() {
        val steps = run("grandpa_bench", 100f, argument = "0", happenings = listOf(rain(40f))).steps
        // After the rain the steps must run from getup to the closing Basic.
        assertEquals(listOf("getup", "move(2)", "ClipRequirement", "Basic"), steps.filter { it.time > 40.05f }.map { it.action }.dropWhile { it != "getup" })
        // At most two action steps may come up after the rain.
        assertTrue(steps.filter { it.time > 40.05f }.count { it.action.startsWith("action(") } <= 2)
        assertHomeAndHidden()
        // Only one grandma may be in the container.
        assertEquals(1, container.children.count { it.name == "grandma" })
        fresh("summer")
        val falls = heard("book_fall")
        val reading = scene("grandpa_bench", "3", controller, grandpa, Mood())
        controller.start(reading)
        // Adds the fear requirement by hand. Over 300 ticks, exactly one book_fall must be posted.
        reading.addRequirement(GrandpaBench.BookFearAction::class)
        repeat(300) { controller.tick(STEP) }
        assertEquals(1, falls.size)
    }
}
