package character

import rs.lib.mp.spine.SpineTrackEntry
import script.Action

/**
 * The grandpa steps out of the house door and is seen; done when the clip has played.
 */
open class AnimationRequirement(val side: Int) : Action() {
    class Start(side: Int) : AnimationRequirement(side)

    /** How a played clip runs: RANDOM_FORWARD starts it at a random time and plays it forward. */
    enum class Mode { RANDOM_FORWARD }

    private lateinit var clip: SpineTrackEntry

    override fun start() {
        clip = behavior.homeOut()
    }

    override fun update(dt: Float) {
        if (clip.isComplete) complete()
    }
}
