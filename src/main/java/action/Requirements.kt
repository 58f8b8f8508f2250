package action

import script.ClipRequirement
import script.IdleRequirement

/** Closes the scene, as IdleRequirement does. */
class FollowRequirement : IdleRequirement()

/** Plays the reaction clip on the body and waits for its end. */
class ReactionRequirement : ClipRequirement() {
    override fun start() {
        behavior.playAnimation(0, "reaction", false)
    }
}
