/*
 * Checks BaseBehavior through Probe, a subclass that logs each hook it runs, driven by a
 * ScriptController over the village landscape. The tests cover the order of start and plan hooks
 * across ticks, the first walk step with and without inertia, and the refusal of an action class
 * that nobody registered. All probes move the same grandpa actor, so a test that walks twice puts
 * worldX back between walks.
 */
package app.grandpa

import actors.PigActor
import geom.Vector2
import village.VillageLandscape
import script.IdleRequirement
import skeleton.SpineActor
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class BaseBehaviorTest {
    private val controller = ScriptController(VillageLandscape("/village/landscape.json"))
    private val grandpa = PigActor("grandpa")

    /**
     * Logs each hook's name in calls. On its second plan round it queues IdleRequirement, whose
     * start closes the scene.
     */
    private inner class Probe : BaseBehavior("probe", controller, grandpa, 0) {
        val calls = mutableListOf<String>()
        private var rounds = 0

        override fun onStart() {
            calls += "onStart"
        }

        override fun initialize() {
            calls += "initialize"
        }

        override fun queueActions() {
            calls += "queueActions"
            // Queues one step, so the queue is not empty when the start hooks are done.
            enqueue(IdleAction::class)
        }

        override fun planNextActions() {
            calls += "plan"
        }

        override fun registerRequirements() {
            calls += "register"
            // The first round queues nothing, so a second plan round follows. The second round
            // queues IdleRequirement, which ends the planning.
            if (++rounds == 2) enqueue(IdleRequirement::class)
        }

        override fun onComplete() {
            calls += "complete"
        }
    }

    @Test
    fun startHooksRunOnceAndPlanHooksWhenTheQueueIsEmptyUntilIdleRequirementCloses() {
        val probe = Probe()
        controller.start(probe)
        repeat(5) { controller.tick(0.1f) }
        val plan = listOf("plan", "register", "complete")
        // Expected: each start hook once, then two rounds of plan, register and complete.
        assertEquals(listOf("onStart", "initialize", "queueActions") + plan + plan, probe.calls)
        assertTrue(probe.isFinished)
    }

    @Test
    fun inertiaBuildsTheWalkSpeedUpAndNoInertiaWalksAtOnce() {
        val far = Vector2(1000f, 0f)
        Probe().walkTowards(far, 0.1f)
        // From rest with the default inertia, one 0.1 s step covers ACCELERATION × 0.1 × 0.1, not
        // WALK_SPEED × 0.1.
        assertEquals(BaseBehavior.ACCELERATION * 0.1f * 0.1f, grandpa.worldX)
        // Both probes drive the same grandpa, so he is put back at x 0 before the second walk.
        grandpa.worldX = 0f
        val steady = Probe()
        steady.setInertia(SpineActor.Inertia.NO_INERTIA)
        steady.walkTowards(far, 0.1f)
        assertEquals(BaseBehavior.WALK_SPEED * 0.1f, grandpa.worldX)
    }

    @Test
    fun anActionClassThatNobodyRegisteredIsRefused() {
        // String has no maker in the factory, so checkNotNull in ActionFactory.create raises
        // IllegalStateException.
        assertFailsWith<IllegalStateException> { Probe().enqueue(String::class) }
    }
}
