package character

import app.grandpa.BaseBehavior
import rs.lib.mp.spine.SpineTrackEntry
import script.Action

/**
 * The grandpa steps out of the house door, given which side he comes out on, and is seen; or,
 * with no side, he steps in and is hidden. Done when the clip has played. The nested kinds are
 * the names the scenes give this step, but for Extra.
 */
open class AnimationRequirement(val side: Int? = null) : Action() {
    /**
     * The nested kinds differ only in class. Their names are how scenes tell them apart, so each
     * step in or out is the same door clip.
     */
    class Start(side: Int? = null) : AnimationRequirement(side)

    class Hold(side: Int? = null) : AnimationRequirement(side)

    class Loop(side: Int? = null) : AnimationRequirement(side)

    class Idle(side: Int? = null) : AnimationRequirement(side)

    class Release(side: Int? = null) : AnimationRequirement(side)

    class Wait(side: Int? = null) : AnimationRequirement(side)

    class Play(side: Int? = null) : AnimationRequirement(side)

    class Enter(side: Int? = null) : AnimationRequirement(side)

    class Exit(side: Int? = null) : AnimationRequirement(side)

    class Walk(side: Int? = null) : AnimationRequirement(side)

    class Counted(side: Int? = null) : AnimationRequirement(side)

    class Basic(side: Int? = null) : AnimationRequirement(side)

    /** Not a door step: faces the side given, right (1) or left (0), as Turn does. */
    class Extra(private val side: Int? = null) : Action() {
        override fun start() {
            // With no side the facing is left as it is. Side 1 faces right (1), and any other
            // value faces left (2).
            side?.let { behavior.setFacing(if (it == 1) 1 else 2) }
            complete()
        }
    }

    class Pose(side: Int? = null) : AnimationRequirement(side)

    /** Turns the body to face right (1) or left (0). */
    open class Turn(private val side: Int) : Action() {
        override fun getName() = "turn($side)"

        override fun start() {
            // Only 1 faces right. Every other value, not just 0, faces left (2).
            behavior.setFacing(if (side == 1) 1 else 2)
            complete()
        }
    }

    /**
     * How the grandpa plays: RANDOM_FORWARD starts a clip at a random time and plays it forward;
     * TARGET looks at a figure, RANDOM looks around.
     */
    enum class Mode { RANDOM_FORWARD, TARGET, RANDOM }

    /**
     * Set in start and read in update, so update must never run before start.
     */
    private lateinit var clip: SpineTrackEntry

    /**
     * With the house door's clip, on the side's request: a side other than 0 asks for the reverse
     * way out, which starts at the house door.
     */
    override fun start() {
        val b = behavior
        // Only a step out is first placed at the home point, so he appears at the door. A step in
        // plays where he stands.
        if (side != null) b.moveTo(b.getPointMap().point(BaseBehavior.HOME).location())
        // Side 0 asks for the plain way out. Any other non-null side asks for the reverse way.
        val (body, door) = if (side == null) b.createHomeInRequest(b.getBaseIndex()) else b.createHomeOutRequest(side != 0)
        clip = b.playAnimation(0, body, false)
        b.controller.animations.playOnce(door, b.duration)
        // Stepping out shows him from the clip's first frame. Stepping in keeps him shown until
        // update sees the clip complete.
        if (side != null) b.actor.isVisible = true
    }

    override fun update(dt: Float) {
        // Only the body clip is polled. The door clip runs on its own for the behavior's duration.
        if (!clip.isComplete) return
        if (side == null) behavior.actor.isVisible = false
        complete()
    }

    companion object {
        /**
         * Lets a scene build a kind from its class. Turn is not in the map, so it cannot be built
         * this way.
         */
        val kinds = mapOf(
            Start::class to ::Start, Hold::class to ::Hold, Loop::class to ::Loop, Idle::class to ::Idle,
            Release::class to ::Release, Wait::class to ::Wait, Play::class to ::Play, Enter::class to ::Enter,
            Exit::class to ::Exit, Walk::class to ::Walk, Counted::class to ::Counted, Basic::class to ::Basic,
            Extra::class to ::Extra, Pose::class to ::Pose
        )
    }
}
