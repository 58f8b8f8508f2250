package script

/** Walks to the numbered point. */
class SoundRequirement(pointId: Int) : MoveAction(pointId, MoveMode.MOVE)

/** Lets the clip on the body's track 0 play to its end. */
class ClipRequirement : Action() {
    override fun update(dt: Float) {
        if (behavior.spineObject().state.getCurrent(0)?.isComplete != false) complete()
    }
}

/** Marks where the scene hands back to the controller's plan: completes at once. */
class ControllerRequirement : Action() {
    override fun start() {
        complete()
    }
}

/** What a finished action switches to: completes at once. */
class FinishRequirement : Action() {
    override fun start() {
        complete()
    }
}

/** Puts the body back to its setup pose, with no clip on any track. */
class ResetRequirement : Action() {
    override fun start() {
        behavior.resetAnimation()
        complete()
    }
}

/** Waits the given milliseconds. */
class WaitRequirement(private val millis: Int) : Action() {
    private var waited = 0f

    override fun getName() = "wait($millis)"

    override fun update(dt: Float) {
        waited += dt * 1000f
        if (waited >= millis) complete()
    }
}

/** Plays the clip once on the body and waits for its end. */
class AnimRequirement(private val animation: String) : Action() {
    private lateinit var clip: rs.lib.mp.spine.SpineTrackEntry

    override fun getName() = "anim($animation)"

    override fun start() {
        clip = behavior.playAnimation(0, animation, false)
    }

    override fun update(dt: Float) {
        if (clip.isComplete) complete()
    }
}
