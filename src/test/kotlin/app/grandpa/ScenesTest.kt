package app.grandpa

import actors.PigActor
import example.STEP
import example.scene
import landscape.PointMap
import random.RandomUtil
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class ScenesTest {
    private val controller = ScriptController(PointMap.load("/village/points.json"))
    private val grandpa = PigActor("grandpa")

    @BeforeTest
    fun seed() {
        RandomUtil.shared = RandomUtil(7)
    }

    /** Starts the scene as the example does and gives the names of the actions it started. */
    private fun run(name: String, seconds: Float, argument: String? = null): List<String> {
        val behavior = scene(name, argument, controller, grandpa)
        controller.start(behavior)
        val started = mutableListOf<String>()
        repeat((seconds / STEP).toInt()) {
            controller.tick(STEP)
            val action = behavior.getCurrentAction()?.getName()
            if (action != null && action != started.lastOrNull()) started += action
        }
        return started
    }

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

    @Test
    fun testbedMovesByTheOffsetTowardPoint29AndStays() {
        val actions = run("grandpa_testbed", 20f)
        val target = controller.points.point(29).location().x - 50f
        assertEquals(listOf("move(29)"), actions)
        assertEquals(target, grandpa.worldX)
        assertEquals(controller.points.point(29).location().y, grandpa.worldZ)
        assertEquals(null, controller.behavior!!.getCurrentAction())
        assertFalse(controller.behavior!!.finished)
    }

    @Test
    fun walkAroundHouseComesOutAndWalksTheRoundAgain() {
        val actions = run("grandpa_walk_around_house", 60f)
        val round = listOf(9, 12, 14, 15, 10, 11, 13, 20, 3, 2).map { "move($it)" }
        assertEquals(listOf("Start") + round + round, actions.take(21))
        assertEquals("walk", grandpa.spineObject.state.getCurrent(0)!!.animationName)
    }

    @Test
    fun singleAnimationPlaysTheSleighIdleFromARandomTimeWithHeavyHeads() {
        val behavior = scene("grandpa_single_animation", "sleigh/idle", controller, grandpa)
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
        controller.start(scene("grandpa_single_animation", "sit", controller, grandpa))
        val (heavy, heads) = headClips()
        assertTrue(heavy < heads * 0.65, "$heavy of $heads")
    }
}
