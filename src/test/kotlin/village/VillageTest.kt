/*
 * Tests for the village code: artist scenes, the grandpa actor's alternation between walk-aways
 * and scenes, season scene choice, house looks, and paired scripts with grandma. Every test drives
 * a Host's controller, scene or actor in fixed STEP ticks and checks names, positions, visibility
 * and links afterwards. The shared random is reseeded before each test, so walk-away lengths and
 * random scene picks come out the same on every run. The randomScene debug flag lives in a shared
 * object, so it is switched off again after each test.
 */
package village

import app.grandpa.BaseBehavior
import app.grandpa.GrandpaBench
import debug.DebugFlags
import emotion.Mood
import example.Host
import example.STEP
import example.paired
import example.scene
import landscape.Season
import random.RandomUtil
import script.WalkAwayScript
import village.grandpa.GrandpaActor
import village.house.HouseActor
import village.script.BFirstScript
import village.script.PairedScript
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class VillageTest {
    /**
     * The host supplies the controller, grandpa, landscape and grandma used below; the winter
     * tests build their own Hosts so that this one keeps its season.
     */
    private val host = Host()
    private val controller = host.controller

    @BeforeTest
    fun seed() {
        // A fixed seed of 7 makes the asserted walk-away length and the set of random scene picks
        // repeatable.
        RandomUtil.shared = RandomUtil(7)
    }

    @AfterTest
    fun flags() {
        // One test turns randomScene on; DebugFlags is a single object, so without this reset the
        // flag would carry into later tests.
        DebugFlags.randomScene = false
    }

    /** Ticks the behaviour started as the example starts it, and gives the actions that lasted. */
    private fun run(behavior: BaseBehavior, seconds: Float): List<String> {
        controller.start(behavior)
        val names = mutableListOf<String>()
        // The tick count is seconds / STEP truncated, so any remainder shorter than one step is
        // not ticked.
        repeat((seconds / STEP).toInt()) {
            controller.tick(STEP)
            // A name is added only when it differs from the last one recorded, so a long action
            // counts once while a repeat after another action counts again; a null action adds
            // nothing, so A, null, A still gives a single A.
            behavior.getCurrentAction()?.getName()?.let { if (it != names.lastOrNull()) names += it }
        }
        return names
    }

    /**
     * The variant number becomes the scene's string argument, and each call builds a fresh scene
     * with a new Mood on the shared controller.
     */
    private fun artist(variant: Int) = scene("grandpa_artist", "$variant", controller, host.grandpa, Mood())

    @Test
    fun artistPaintsTheSummerTreeOrWithGrandmaTheMonalisa() {
        val summer = run(artist(0), 200f)
        // Filtering to these three names and comparing to the exact list checks that each was
        // entered once and in this order.
        assertEquals(listOf("action(6)", "action(7)", "move(2)"), summer.filter { it in listOf("action(6)", "action(7)", "move(2)") })
        assertTrue((8..13).all { "action($it)" in summer })
        assertFalse(host.grandpa.isVisible)
        // This is the second run on the same controller, starting a new behaviour after the summer
        // one.
        val monalisa = run(artist(1), 300f)
        assertEquals(listOf("action(36)", "action(23)", "action(29)"), monalisa.filter { it.startsWith("action(") }.take(3))
        assertEquals("action(22)", monalisa.last { it.startsWith("action(") })
        assertTrue(monalisa.none { it == "action(6)" })
    }

    @Test
    fun artistWithoutAnAnswerFallsBackToTheSummerTree() {
        // With grandma unsubscribed from the event bus, variant 1 gets no answer and is expected
        // to reach action(6), the summer tree's action.
        controller.eventBus.unsubscribe(controller.world.grandma)
        assertTrue("action(6)" in run(artist(1), 200f))
    }

    private fun sceneName() = controller.behavior?.name

    @Test
    fun grandpaActorAlternatesScenesAndWalkAwaysOfSixtyTo240Seconds() {
        val grandpa = GrandpaActor(host.grandpa)
        grandpa.startWalkAway()
        var seconds = 0f
        // The loop counts time until the actor leaves its walk-away script.
        while (grandpa.currentScript is WalkAwayScript) {
            grandpa.update(STEP)
            seconds += STEP
        }
        // The extra 0.1 above 240 allows for float error in summing STEP.
        assertTrue(seconds in 60f..240.1f, "$seconds")
        assertEquals(host.landscape.getView().walkArea.w, host.grandpa.worldX)
        grandpa.update(STEP)
        assertEquals("grandpa_mushrooms", sceneName())
        // A null track entry compares unequal to "home_out", so the loop also keeps ticking while
        // no animation plays.
        while (host.grandpa.spineObject.state.getCurrent(0)?.animationName != "home_out") grandpa.update(STEP)
        assertEquals(host.landscape.points.point(BaseBehavior.HOME).location().x, host.grandpa.worldX)
        // Once the scene's behaviour ends and clears, the actor is expected to be back in a
        // walk-away.
        while (controller.behavior != null) grandpa.update(STEP)
        assertTrue(grandpa.currentScript is WalkAwayScript)
        DebugFlags.randomScene = true
        // With randomScene on and seed 7, twelve picks are expected to cover exactly these three
        // scenes.
        val picked = (1..12).map {
            grandpa.playRandomScene()
            grandpa.update(STEP)
            sceneName()
        }.toSet()
        assertEquals(setOf("grandpa_bench", "grandpa_coffee", "grandpa_mushrooms"), picked)
    }

    @Test
    fun aNewSceneClosesTheRunningOneAndATapReachesItThroughTheGrandpasSlot() {
        val grandpa = GrandpaActor(host.grandpa)
        grandpa.playScene(6)
        repeat(300) { grandpa.update(STEP) }
        val mushrooms = controller.behavior!!
        assertTrue(host.grandpa.getItem("basket") != null)
        // Starting another scene should finish the running mushrooms behaviour within one update
        // and take the basket away.
        grandpa.playScene(1)
        grandpa.update(STEP)
        assertTrue(mushrooms.isFinished)
        assertNull(host.grandpa.getItem("basket"))
        assertEquals("grandpa_coffee", sceneName())
        val winter = Host().also { it.landscape.getContext().getModel().setSeason(Season("winter")) }
        val skier = GrandpaActor(winter.grandpa)
        skier.playScene(4, true)
        skier.update(STEP)
        // Grandpa is hidden before the tap so the test can see that the tap makes him visible
        // again.
        winter.grandpa.isVisible = false
        winter.grandpa.tap(0)
        assertTrue(winter.grandpa.isVisible)
    }

    @Test
    fun seasonScenesFoldIntoTheFirstTwoUnlessTheIntroIsSkipped() {
        // Each pass uses a fresh winter Host, so the first pass's scene does not affect the
        // second.
        for (skip in listOf(false, true)) {
            val village = Host().also { it.landscape.getContext().getModel().setSeason(Season("winter")) }
            val grandpa = GrandpaActor(village.grandpa)
            grandpa.playSeasonScene(skip)
            grandpa.update(STEP)
            val name = village.controller.behavior?.name
            assertTrue(name in if (skip) listOf("grandpa_ski", "grandpa_snowman") else listOf("grandpa_bench", "grandpa_coffee"), name)
            // Only the bench scene is expected to be non-interruptible.
            assertEquals(name != "grandpa_bench", grandpa.isInterruptible())
            val player = village.landscape.player.position.values()
            // The player position's array is written in place, which puts the player on grandpa's
            // spot; nearness should then match interruptibility, and moving the second coordinate
            // by 50 takes the player out of range.
            village.grandpa.worldPositionXZ.values().copyInto(player)
            assertEquals(grandpa.isInterruptible(), grandpa.isNearPlayer())
            player[1] += 50f
            assertFalse(grandpa.isNearPlayer())
        }
    }

    @Test
    fun houseFollowsTheCultureShowsSnowOnlyInWinterAndLetsTheDoorGo() {
        host.landscape.getContext().getModel().setSeason(Season("winter"))
        val house = HouseActor(1f)
        host.landscape.addProp(house)
        assertEquals("VillageHouse", house.displayRoot().name)
        assertEquals("w2", house.door.node.name)
        assertTrue(house.displayRoot().getChildByName("snow_top")!!.isVisible)
        // Switching to CIS keeps the village house look, while WEST below gives the western one.
        host.landscape.culture.setCulture(CultureEvent.Culture.CIS)
        assertEquals("VillageHouse", house.displayRoot().name)
        host.landscape.removeProp(house)
        // Removing the prop is expected to detach the door from its parent.
        assertNull(house.door.parent)
        val western = HouseActor(1f)
        host.landscape.getContext().getModel().setSeason(Season("summer"))
        host.landscape.addProp(western)
        host.landscape.culture.setCulture(CultureEvent.Culture.WEST)
        assertEquals("WesternHouse", western.displayRoot().name)
        assertEquals(western.displayRoot(), western.door.parent)
        assertFalse(western.displayRoot().getChildByName("snow_top")!!.isVisible)
        host.landscape.removeProp(western)
        assertNull(western.door.parent)
    }

    @Test
    fun bFirstReleasesGrandpaOnlyAfterGrandmaStopsAndKeepsHerInFront() {
        val bench = GrandpaBench(controller, host.grandpa, 0, Mood(), 1)
        val grandma = controller.world.grandma
        val script = BFirstScript(bench, grandma, PairedScript.StartMode.BOTH)
        bench.setPairedScript(script)
        controller.start(bench)
        var grandmaStopped = false
        // The flag is set on grandma's first event of any kind.
        grandma.events += { grandmaStopped = true }
        while (!grandmaStopped) {
            // Until that first event, grandma must stay linked to the bench.
            assertTrue(grandma in bench.links())
            controller.tick(STEP)
        }
        repeat(100) { controller.tick(STEP) }
        assertFalse(grandma in bench.links())
        // The bench must end at least 0.0099 further along z than grandma.
        assertTrue(bench.transform.worldZ - grandma.transform.worldZ >= 0.0099f)
    }

    @Test
    fun pairedScriptsThinkThroughTheirStepsFromTheExample() {
        paired(host, "afirst", "grandpa", Mood(), 120f)
        assertTrue(controller.world.grandma.links().isEmpty())
    }
}
