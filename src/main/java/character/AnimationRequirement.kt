package character

import rs.lib.mp.spine.SpineTrackEntry
import script.Action

/**
 * The grandpa steps out of the house door, given which side he comes out on, and is seen; or,
 * with no side, he steps in and is hidden. Done when the clip has played. The nested kinds are
 * the names the scenes give this step.
 */
open class AnimationRequirement(val side: Int?) : Action() {
    class Start(side: Int?) : AnimationRequirement(side)

    class Hold(side: Int?) : AnimationRequirement(side)

    class Loop(side: Int?) : AnimationRequirement(side)

    class Idle(side: Int?) : AnimationRequirement(side)

    class Release(side: Int?) : AnimationRequirement(side)

    /** How a played clip runs: RANDOM_FORWARD starts it at a random time and plays it forward. */
    enum class Mode { RANDOM_FORWARD }

    private lateinit var clip: SpineTrackEntry

    override fun start() {
        clip = behavior.playAnimation(0, if (side == null) "home_in" else "home_out", false)
        if (side != null) behavior.actor.isVisible = true
    }

    override fun update(dt: Float) {
        if (!clip.isComplete) return
        if (side == null) behavior.actor.isVisible = false
        complete()
    }

    companion object {
        val kinds = mapOf(Start::class to ::Start, Hold::class to ::Hold, Loop::class to ::Loop, Idle::class to ::Idle, Release::class to ::Release)
    }
}
