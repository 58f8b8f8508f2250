package action

import script.Action
import script.ClipRequirement
import script.IdleRequirement
import script.Script

/** Closes the scene, as IdleRequirement does. */
class FollowRequirement : IdleRequirement()

/** Plays the reaction clip on the body and waits for its end. */
class ReactionRequirement : ClipRequirement() {
    override fun start() {
        behavior.playAnimation(0, "reaction", false)
    }
}

/** Takes a step: plays the walk clip once. */
class Walk : ClipRequirement() {
    override fun start() {
        behavior.playAnimation(0, "walk", false)
    }
}

/** Stops: stands idle and tells whoever listens to the figure's events. */
class Stop : Action() {
    override fun start() {
        behavior.playAnimation(0, "idle", true)
        // The stop event is sent after idle starts. The action completes at once, so the next one
        // starts in the same tick.
        behavior.trigger(Script.Event("stop"))
        complete()
    }
}

/** Stands idle. */
class Idle : Action() {
    override fun start() {
        behavior.playAnimation(0, "idle", true)
        complete()
    }
}
