package app.grandpa

import emotion.Mood
import event.EventBus
import example.Host
import example.STEP
import example.scene
import random.RandomUtil
import kotlin.math.abs
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ScenesTest {
    private val host = Host()
    private val controller = host.controller
    private val grandpa = host.grandpa
    private val points = host.landscape.points

    @BeforeTest
    fun seed() {
        RandomUtil.shared = RandomUtil(7)
    }

    private class Step(val action: String, val x: Float, val time: Float)

    /**
     * Starts the scene as the example does, posting the rain at its time, and gives each action
     * that lasted past its tick, with where the grandpa stood and when.
     */
    private fun run(name: String, seconds: Float, argument: String? = null, mood: Mood = Mood(), rain: Float = -1f): List<Step> {
        val behavior = scene(name, argument, controller, grandpa, mood)
        controller.start(behavior)
        val steps = mutableListOf<Step>()
        var last: Any? = null
        repeat((seconds / STEP).toInt()) { tick ->
            if (tick * STEP == rain) controller.eventBus.post(EventBus.EventMessage("rain"))
            controller.tick(STEP)
            val action = behavior.getCurrentAction()
            if (action != null && action !== last) steps += Step(action.getName(), grandpa.worldX, behavior.elapsedSeconds())
            last = action
        }
        return steps
    }

    private fun List<Step>.names() = map { it.action }

    /** Ticks on and counts the head clips started, and how many of them are "head" or the smile. */
    private fun headClips(): Pair<Int, Int> {
        val heads = mutableListOf<String>()
        repeat(2000) {
            controller.tick(STEP)
            val head = grandpa.spineObject.state.getCurrent(1)
            if (head != null && head.trackTime <= STEP) heads += head.animationName
        }
        return Pair(heads.count { it == "head" || it == "head/smile" }, heads.size)
    }

    private fun assertHomeAndHidden() {
        assertEquals(points.point(2).location().x, grandpa.worldX)
        assertFalse(grandpa.isVisible)
        assertNull(controller.behavior)
    }

    @Test
    fun testbedMovesByTheOffsetTowardPoint29AndStays() {
        val steps = run("grandpa_testbed", 20f)
        assertEquals(listOf("move(29)"), steps.names())
        assertEquals(points.point(29).location().x - 50f, grandpa.worldX)
        assertEquals(points.point(29).location().y, grandpa.worldZ)
        assertNull(controller.behavior!!.getCurrentAction())
        assertFalse(controller.behavior!!.finished)
    }

    @Test
    fun walkAroundHouseComesOutAndWalksTheRoundAgain() {
        val steps = run("grandpa_walk_around_house", 60f).names()
        val round = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "move($it)" }
        assertEquals(listOf("Start") + round + round, steps.take(21))
        assertEquals("walk", grandpa.spineObject.state.getCurrent(0)!!.animationName)
    }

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
        assertTrue(heavy > heads * 0.8, "$heavy of $heads")
        assertEquals("play(sleigh/idle)", behavior.getCurrentAction()!!.getName())
    }

    @Test
    fun otherAnimationsGetNoHeavyHeads() {
        controller.start(scene("grandpa_single_animation", "sit", controller, grandpa, Mood()))
        val (heavy, heads) = headClips()
        assertTrue(heavy < heads * 0.65, "$heavy of $heads")
    }

    @Test
    fun mushroomsArePluckedAroundPoint36UntilThe120SecondsAreUp() {
        val steps = run("grandpa_mushrooms", 200f, mood = Mood(0.9f))
        assertEquals(listOf("ClipRequirement", "PlayS", "Restore", "move(36)"), steps.names().take(4))
        assertTrue(steps.any { it.action.startsWith("anim(pluck_the_mushroom") })
        val leaving = steps.first { it.action == "move(2)" }
        assertTrue(leaving.time in 120f..130f, "${leaving.time}")
        assertEquals(listOf("move(2)", "ClipRequirement", "StopS"), steps.names().takeLast(3))
        assertNull(grandpa.getItem("basket"))
        assertHomeAndHidden()
    }

    @Test
    fun mowingTurnsEachLinePast125UnitsAndEndsAfter180Seconds() {
        val steps = run("grandpa_mow", 300f)
        assertTrue(steps.count { it.action == "mows(150)" } >= 3)
        var begin: Float? = null
        for (step in steps) {
            when (step.action) {
                "beginLine" -> begin = step.x
                "direction(0)" -> begin?.let { assertTrue(step.x - it > 125f) }
                "direction(1)" -> begin?.let { assertTrue(step.x - it < -125f) }
            }
        }
        assertTrue(steps.first { it.action == "anim(mow/mow_finish2)" }.time > 180f)
        assertNull(grandpa.getItem("mower"))
        assertHomeAndHidden()
    }

    @Test
    fun rainEndsTheMushroomsAndTheMowingEarly() {
        for (name in listOf("grandpa_mushrooms", "grandpa_mow")) {
            run(name, 100f, rain = 30f)
            assertHomeAndHidden()
        }
    }

    @Test
    fun pigPursuitWalksTheRouteToItsEndWithThePigAtItsSide() {
        val pig = host.landscape.getContext().getPig()
        val behavior = scene("grandpa_pig_pursuit", null, controller, grandpa, Mood())
        controller.start(behavior)
        controller.tick(STEP)
        val start = grandpa.worldX
        assertTrue(abs(start + 240f) < 1f || abs(start - 1640f) < 1f, "$start")
        repeat(50) { controller.tick(STEP) }
        // The pig is placed before the grandpa takes the tick's step.
        assertEquals(200f, abs(pig.worldX - grandpa.worldX), BaseBehavior.WALK_SPEED * STEP)
        assertEquals("run", pig.spineObject.state.getCurrent(0)!!.animationName)
        repeat(500) { controller.tick(STEP) }
        val routes = listOf(host.landscape.getContext().getPrimaryRoute(), host.landscape.getContext().getSecondaryRoute())
        val end = routes.flatMap { listOf(it.first(), it.last()) }.map { points.point(it).location().x }
        assertTrue(grandpa.worldX in end)
        assertTrue(behavior.finished)
        assertNull(pig.stage)
    }
}
